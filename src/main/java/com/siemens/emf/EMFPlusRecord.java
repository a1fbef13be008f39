/*
 * Holds the type number of one EMF+ record and names the numeric record types as constants. The
 * type is set at construction and never changes. The constants run without gaps from 0x4001 to
 * 0x403a, 58 values grouped by purpose.
 */
package com.siemens.emf;

/*
 * This class represents an EMF+ record parsed from a metafile. Only the record type is kept.
 */
public class EMFPlusRecord {
	/**
	 * The record type as passed in; nothing here checks that it equals one of the constants below.
	 */
	private final int id;
		
	public EMFPlusRecord(int recordId){
		id = recordId;
	}
		/**
		 * The constants are static and package-private, so code in com.siemens.emf can compare a
		 * parsed id against them without an instance.
		 */
		static final int EmfPlusHeader					= 0x4001;

		static final int EmfPlusEndOfFile				= 0x4002;
		
		static final int EmfPlusComment                 = 0x4003;
		
		static final int EmfPlusGetDC                   = 0x4004;

		/**
		 * Three consecutive values, 0x4005 to 0x4007, for the start, section and end of a
		 * multi-format block.
		 */
		static final int EmfPlusMultiFormatStart        = 0x4005;
		static final int EmfPlusMultiFormatSection      = 0x4006;
		static final int EmfPlusMultiFormatEnd          = 0x4007;

		/**
		 * 0x4008 to 0x401c: object definition followed by clearing and drawing records, 21 values.
		 */
		static final int EmfPlusObject                  = 0x4008;
		static final int EmfPlusClear                   = 0x4009;
		static final int EmfPlusFillRects               = 0x400a;
		static final int EmfPlusDrawRects               = 0x400b;
		static final int EmfPlusFillPolygon             = 0x400c;
		static final int EmfPlusDrawLines               = 0x400d;
		static final int EmfPlusFillEllipse             = 0x400e;
		static final int EmfPlusDrawEllipse             = 0x400f;
		static final int EmfPlusFillPie                 = 0x4010;
		static final int EmfPlusDrawPie                 = 0x4011;
		static final int EmfPlusDrawArc                 = 0x4012;
		static final int EmfPlusFillRegion              = 0x4013;
		static final int EmfPlusFillPath                = 0x4014;
		static final int EmfPlusDrawPath                = 0x4015;
		static final int EmfPlusFillClosedCurve         = 0x4016;
		static final int EmfPlusDrawClosedCurve         = 0x4017;
		static final int EmfPlusDrawCurve               = 0x4018;
		static final int EmfPlusDrawBeziers             = 0x4019;
		static final int EmfPlusDrawImage               = 0x401a;
		static final int EmfPlusDrawImagePoints         = 0x401b;
		static final int EmfPlusDrawstring              = 0x401c;

		/**
		 * 0x401d to 0x4024: eight rendering-setting records.
		 */
		static final int EmfPlusSetRenderingOrigin      = 0x401d;
		static final int EmfPlusSetAntiAliasMode        = 0x401e;
		static final int EmfPlusSetTextRenderingHint    = 0x401f;
		static final int EmfPlusSetTextContrast         = 0x4020;
		static final int EmfPlusSetInterpolationMode    = 0x4021;
		static final int EmfPlusSetPixelOffsetMode      = 0x4022;
		static final int EmfPlusSetCompositingMode      = 0x4023;
		static final int EmfPlusSetCompositingQuality   = 0x4024;
		/**
		 * 0x4025 to 0x4029 save and restore graphics state or open and close containers.
		 */
		static final int EmfPlusSave                    = 0x4025;
		static final int EmfPlusRestore                 = 0x4026;
		static final int EmfPlusBeginContainer          = 0x4027;
		static final int EmfPlusBeginContainerNoParams  = 0x4028;
		static final int EmfPlusEndContainer            = 0x4029;
		/**
		 * 0x402a to 0x4030: seven world and page transform records.
		 */
		static final int EmfPlusSetWorldTransform       = 0x402a;
		static final int EmfPlusResetWorldTransform     = 0x402b;
		static final int EmfPlusMultiplyWorldTransform  = 0x402c;
		static final int EmfPlusTranslateWorldTransform = 0x402d;
		static final int EmfPlusScaleWorldTransform     = 0x402e;
		static final int EmfPlusRotateWorldTransform    = 0x402f;
		static final int EmfPlusSetPageTransform        = 0x4030;
		/**
		 * 0x4031 to 0x4035: five clipping records.
		 */
		static final int EmfPlusResetClip               = 0x4031;
		static final int EmfPlusSetClipRect             = 0x4032;
		static final int EmfPlusSetClipPath             = 0x4033;
		static final int EmfPlusSetClipRegion           = 0x4034;
		static final int EmfPlusOffsetClip              = 0x4035;
		/**
		 * The last five values, 0x4036 to 0x403a, follow the clipping group, and 0x403a is the
		 * highest type defined here.
		 */
		static final int EmfPlusDrawDriverstring        = 0x4036;
		static final int EmfPlusStrokeFillPath          = 0x4037;
		static final int EmfPlusSerializableObject      = 0x4038;
		static final int EmfPlusSetTSGraphics           = 0x4039;
		static final int EmfPlusSetTSClip               = 0x403a;

}
