/*
 * Defines integer codes for the Enhanced Metafile (EMF) record types, numbered from 1 up to 0x7a
 * with no gaps, and turns any such code back into its constant name as text. The lookup is a
 * static switch in getName that needs no instance, so a bare type value can be named without
 * building a record first. An instance only holds one type code passed to its constructor, and
 * nothing here checks that code against the table. Codes outside 1..0x7a come back as "UNKNOWN".
 */
package com.siemens.emf;

/**
 * The class is package-private, so in practice its constants, getName and its constructor are
 * reachable only from com.siemens.emf, even though getName and the constructor are declared
 * public.
 */
class EMFRecord
{
	/**
	 * Every constant is a static final int set from a literal, which makes it a compile-time
	 * constant. The compiler copies the value into each class that uses it, so a changed value
	 * only takes effect there once that class is recompiled. Being constant expressions is also
	 * what lets getName use them as case labels.
	 */
	final static int EMR_HEADER = 0x00000001;
	final static int EMR_POLYBEZIER = 0x00000002;
	final static int EMR_POLYGON = 0x00000003;
	final static int EMR_POLYLINE = 0x00000004;
	final static int EMR_POLYBEZIERTO = 0x00000005;
	final static int EMR_POLYLINETO = 0x00000006;
	final static int EMR_POLYPOLYLINE = 0x00000007;
	final static int EMR_POLYPOLYGON = 0x00000008;
	final static int EMR_SETWINDOWEXTEX = 0x00000009;
	final static int EMR_SETWINDOWORGEX = 0x0000000a;
	final static int EMR_SETVIEWPORTEXTEX = 0x0000000b;
	final static int EMR_SETVIEWPORTORGEX = 0x0000000c;
	final static int EMR_SETBRUSHORGEX = 0x0000000d;
	/**
	 * 0x0e is 14 decimal; getName(14) resolves to this entry.
	 */
	final static int EMR_EOF = 0x0000000e;
	final static int EMR_SETPIXELV = 0x0000000f;
	final static int EMR_SETMAPPERFLAGS = 0x00000010;
	final static int EMR_SETMAPMODE = 0x00000011;
	final static int EMR_SETBKMODE = 0x00000012;
	final static int EMR_SETPOLYFILLMODE = 0x00000013;
	final static int EMR_SETROP2 = 0x00000014;
	final static int EMR_SETSTRETCHBLTMODE = 0x00000015;
	final static int EMR_SETTEXTALIGN = 0x00000016;
	final static int EMR_SETCOLORADJUSTMENT = 0x00000017;
	final static int EMR_SETTEXTCOLOR = 0x00000018;
	final static int EMR_SETBKCOLOR = 0x00000019;
	final static int EMR_OFFSETCLIPRGN = 0x0000001a;
	final static int EMR_MOVETOEX = 0x0000001b;
	final static int EMR_SETMETARGN = 0x0000001c;
	final static int EMR_EXCLUDECLIPRECT = 0x0000001d;
	final static int EMR_INTERSECTCLIPRECT = 0x0000001e;
	final static int EMR_SCALEVIEWPORTEXTEX = 0x0000001f;
	final static int EMR_SCALEWINDOWEXTEX = 0x00000020;
	final static int EMR_SAVEDC = 0x00000021;
	final static int EMR_RESTOREDC = 0x00000022;
	final static int EMR_SETWORLDTRANSFORM = 0x00000023;
	final static int EMR_MODIFYWORLDTRANSFORM = 0x00000024;
	final static int EMR_SELECTOBJECT = 0x00000025;
	final static int EMR_CREATEPEN = 0x00000026;
	final static int EMR_CREATEBRUSHINDIRECT = 0x00000027;
	final static int EMR_DELETEOBJECT = 0x00000028;
	final static int EMR_ANGLEARC = 0x00000029;
	final static int EMR_ELLIPSE = 0x0000002a;
	final static int EMR_RECTANGLE = 0x0000002b;
	final static int EMR_ROUNDRECT = 0x0000002c;
	final static int EMR_ARC = 0x0000002d;
	final static int EMR_CHORD = 0x0000002e;
	final static int EMR_PIE = 0x0000002f;
	final static int EMR_SELECTPALETTE = 0x00000030;
	final static int EMR_CREATEPALETTE = 0x00000031;
	final static int EMR_SETPALETTEENTRIES = 0x00000032;
	final static int EMR_RESIZEPALETTE = 0x00000033;
	final static int EMR_REALIZEPALETTE = 0x00000034;
	final static int EMR_EXTFLOODFILL = 0x00000035;
	final static int EMR_LINETO = 0x00000036;
	final static int EMR_ARCTO = 0x00000037;
	final static int EMR_POLYDRAW = 0x00000038;
	final static int EMR_SETARCDIRECTION = 0x00000039;
	final static int EMR_SETMITERLIMIT = 0x0000003a;
	final static int EMR_BEGINPATH = 0x0000003b;
	final static int EMR_ENDPATH = 0x0000003c;
	final static int EMR_CLOSEFIGURE = 0x0000003d;
	final static int EMR_FILLPATH = 0x0000003e;
	final static int EMR_STROKEANDFILLPATH = 0x0000003f;
	final static int EMR_STROKEPATH = 0x00000040;
	final static int EMR_FLATTENPATH = 0x00000041;
	final static int EMR_WIDENPATH = 0x00000042;
	final static int EMR_SELECTCLIPPATH = 0x00000043;
	final static int EMR_ABORTPATH = 0x00000044;
	/**
	 * 0x45 is 69 decimal, which matches the suffix; likewise 0x6b is 107 and 0x75 is 117 for the
	 * other two reserved codes. All three still have cases in getName, so they print under these
	 * names rather than as UNKNOWN.
	 */
	final static int EMR_RESERVED_69 = 0x00000045;
	final static int EMR_COMMENT = 0x00000046;
	final static int EMR_FILLRGN = 0x00000047;
	final static int EMR_FRAMERGN = 0x00000048;
	final static int EMR_INVERTRGN = 0x00000049;
	final static int EMR_PAINTRGN = 0x0000004a;
	final static int EMR_EXTSELECTCLIPRGN = 0x0000004b;
	final static int EMR_BITBLT = 0x0000004c;
	final static int EMR_STRETCHBLT = 0x0000004d;
	final static int EMR_MASKBLT = 0x0000004e;
	final static int EMR_PLGBLT = 0x0000004f;
	final static int EMR_SETDIBITSTODEVICE = 0x00000050;
	final static int EMR_STRETCHDIBITS = 0x00000051;
	final static int EMR_EXTCREATEFONTINDIRECTW = 0x00000052;
	/**
	 * The names ending in A and W sit on adjacent codes: 0x53/0x54 here, then 0x60/0x61 and
	 * 0x70/0x71. Each is its own code with its own case in getName.
	 */
	final static int EMR_EXTTEXTOUTA = 0x00000053;
	final static int EMR_EXTTEXTOUTW = 0x00000054;
	/**
	 * The 16-suffixed names from 0x55 to 0x5c pair by name with the unsuffixed ones at 0x02 to
	 * 0x08 and with EMR_POLYDRAW at 0x38. They are distinct codes and getName reports them
	 * separately.
	 */
	final static int EMR_POLYBEZIER16 = 0x00000055;
	final static int EMR_POLYGON16 = 0x00000056;
	final static int EMR_POLYLINE16 = 0x00000057;
	final static int EMR_POLYBEZIERTO16 = 0x00000058;
	final static int EMR_POLYLINETO16 = 0x00000059;
	final static int EMR_POLYPOLYLINE16 = 0x0000005a;
	final static int EMR_POLYPOLYGON16 = 0x0000005b;
	final static int EMR_POLYDRAW16 = 0x0000005c;
	final static int EMR_CREATEMONOBRUSH = 0x0000005d;
	final static int EMR_CREATEDIBPATTERNBRUSHPT = 0x0000005e;
	final static int EMR_EXTCREATEPEN = 0x0000005f;
	final static int EMR_POLYTEXTOUTA = 0x00000060;
	final static int EMR_POLYTEXTOUTW = 0x00000061;
	final static int EMR_SETICMMODE = 0x00000062;
	final static int EMR_CREATECOLORSPACE = 0x00000063;
	final static int EMR_SETCOLORSPACE = 0x00000064;
	final static int EMR_DELETECOLORSPACE = 0x00000065;
	final static int EMR_GLSRECORD = 0x00000066;
	final static int EMR_GLSBOUNDEDRECORD = 0x00000067;
	final static int EMR_PIXELFORMAT = 0x00000068;
	final static int EMR_DRAWESCAPE = 0x00000069;
	final static int EMR_EXTESCAPE = 0x0000006a;
	final static int EMR_RESERVED_107 = 0x0000006b;
	final static int EMR_SMALLTEXTOUT = 0x0000006c;
	final static int EMR_FORCEUFIMAPPING = 0x0000006d;
	final static int EMR_NAMEDESCAPE = 0x0000006e;
	final static int EMR_COLORCORRECTPALETTE = 0x0000006f;
	final static int EMR_SETICMPROFILEA = 0x00000070;
	final static int EMR_SETICMPROFILEW = 0x00000071;
	final static int EMR_ALPHABLEND = 0x00000072;
	final static int EMR_SETLAYOUT = 0x00000073;
	final static int EMR_TRANSPARENTBLT = 0x00000074;
	final static int EMR_RESERVED_117 = 0x00000075;
	final static int EMR_GRADIENTFILL = 0x00000076;
	final static int EMR_SETLINKEDUFIS = 0x00000077;
	final static int EMR_SETTEXTJUSTIFICATION = 0x00000078;
	final static int EMR_COLORMATCHTOTARGETW = 0x00000079;
	/**
	 * This is the highest code, 0x7a = 122, and with EMR_HEADER = 1 it bounds the range getName
	 * can name. A constant added after it also needs its own case in the switch, or getName will
	 * report it as UNKNOWN.
	 */
	final static int EMR_CREATECOLORSPACEW = 0x0000007a;
	
	/**
	 * Holds the record type code of this instance and is fixed by the constructor. getName never
	 * reads it, because getName is static and works only from its argument.
	 */
	private final int id;

	/**
	 * Switches on the given int, and each case assigns a string literal and breaks. For example,
	 * getName(0x2b) gives "EMR_RECTANGLE " and getName(0x7b) gives "UNKNOWN". Any int is accepted
	 * and the method never throws.
	 */
	public static String getName (int type) {
		String name;
		// Each case label is one of the constants above, and Java rejects duplicate case labels,
		// so giving two constants the same value would stop this class compiling; this keeps every
		// code unique. Every case ends in break, so no case falls through into the next name.
		switch (type) {
		case EMR_HEADER:
			// This literal ends in a space, as do those of every case down to
			// EMR_COLORMATCHTOTARGETW. Code that compares the result with a bare name such as
			// "EMR_HEADER" must trim it first, or equals returns false.
			name = "EMR_HEADER ";
			break;
		case EMR_POLYBEZIER:
			name = "EMR_POLYBEZIER ";
			break;
		case EMR_POLYGON:
			name = "EMR_POLYGON ";
			break;
		case EMR_POLYLINE:
			name = "EMR_POLYLINE ";
			break;
		case EMR_POLYBEZIERTO:
			name = "EMR_POLYBEZIERTO ";
			break;
		case EMR_POLYLINETO:
			name = "EMR_POLYLINETO ";
			break;
		case EMR_POLYPOLYLINE:
			name = "EMR_POLYPOLYLINE ";
			break;
		case EMR_POLYPOLYGON:
			name = "EMR_POLYPOLYGON ";
			break;
		case EMR_SETWINDOWEXTEX:
			name = "EMR_SETWINDOWEXTEX ";
			break;
		case EMR_SETWINDOWORGEX:
			name = "EMR_SETWINDOWORGEX ";
			break;
		case EMR_SETVIEWPORTEXTEX:
			name = "EMR_SETVIEWPORTEXTEX ";
			break;
		case EMR_SETVIEWPORTORGEX:
			name = "EMR_SETVIEWPORTORGEX ";
			break;
		case EMR_SETBRUSHORGEX:
			name = "EMR_SETBRUSHORGEX ";
			break;
		// Example: getName(14) lands here and returns "EMR_EOF ", which is eight characters
		// including the trailing space.
		case EMR_EOF:
			name = "EMR_EOF ";
			break;
		case EMR_SETPIXELV:
			name = "EMR_SETPIXELV ";
			break;
		case EMR_SETMAPPERFLAGS:
			name = "EMR_SETMAPPERFLAGS ";
			break;
		case EMR_SETMAPMODE:
			name = "EMR_SETMAPMODE ";
			break;
		case EMR_SETBKMODE:
			name = "EMR_SETBKMODE ";
			break;
		case EMR_SETPOLYFILLMODE:
			name = "EMR_SETPOLYFILLMODE ";
			break;
		case EMR_SETROP2:
			name = "EMR_SETROP2 ";
			break;
		case EMR_SETSTRETCHBLTMODE:
			name = "EMR_SETSTRETCHBLTMODE ";
			break;
		case EMR_SETTEXTALIGN:
			name = "EMR_SETTEXTALIGN ";
			break;
		case EMR_SETCOLORADJUSTMENT:
			name = "EMR_SETCOLORADJUSTMENT ";
			break;
		case EMR_SETTEXTCOLOR:
			name = "EMR_SETTEXTCOLOR ";
			break;
		case EMR_SETBKCOLOR:
			name = "EMR_SETBKCOLOR ";
			break;
		case EMR_OFFSETCLIPRGN:
			name = "EMR_OFFSETCLIPRGN ";
			break;
		case EMR_MOVETOEX:
			name = "EMR_MOVETOEX ";
			break;
		case EMR_SETMETARGN:
			name = "EMR_SETMETARGN ";
			break;
		case EMR_EXCLUDECLIPRECT:
			name = "EMR_EXCLUDECLIPRECT ";
			break;
		case EMR_INTERSECTCLIPRECT:
			name = "EMR_INTERSECTCLIPRECT ";
			break;
		case EMR_SCALEVIEWPORTEXTEX:
			name = "EMR_SCALEVIEWPORTEXTEX ";
			break;
		case EMR_SCALEWINDOWEXTEX:
			name = "EMR_SCALEWINDOWEXTEX ";
			break;
		case EMR_SAVEDC:
			name = "EMR_SAVEDC ";
			break;
		case EMR_RESTOREDC:
			name = "EMR_RESTOREDC ";
			break;
		case EMR_SETWORLDTRANSFORM:
			name = "EMR_SETWORLDTRANSFORM ";
			break;
		case EMR_MODIFYWORLDTRANSFORM:
			name = "EMR_MODIFYWORLDTRANSFORM ";
			break;
		case EMR_SELECTOBJECT:
			name = "EMR_SELECTOBJECT ";
			break;
		case EMR_CREATEPEN:
			name = "EMR_CREATEPEN ";
			break;
		case EMR_CREATEBRUSHINDIRECT:
			name = "EMR_CREATEBRUSHINDIRECT ";
			break;
		case EMR_DELETEOBJECT:
			name = "EMR_DELETEOBJECT ";
			break;
		case EMR_ANGLEARC:
			name = "EMR_ANGLEARC ";
			break;
		case EMR_ELLIPSE:
			name = "EMR_ELLIPSE ";
			break;
		case EMR_RECTANGLE:
			name = "EMR_RECTANGLE ";
			break;
		case EMR_ROUNDRECT:
			name = "EMR_ROUNDRECT ";
			break;
		case EMR_ARC:
			name = "EMR_ARC ";
			break;
		case EMR_CHORD:
			name = "EMR_CHORD ";
			break;
		case EMR_PIE:
			name = "EMR_PIE ";
			break;
		case EMR_SELECTPALETTE:
			name = "EMR_SELECTPALETTE ";
			break;
		case EMR_CREATEPALETTE:
			name = "EMR_CREATEPALETTE ";
			break;
		case EMR_SETPALETTEENTRIES:
			name = "EMR_SETPALETTEENTRIES ";
			break;
		case EMR_RESIZEPALETTE:
			name = "EMR_RESIZEPALETTE ";
			break;
		case EMR_REALIZEPALETTE:
			name = "EMR_REALIZEPALETTE ";
			break;
		case EMR_EXTFLOODFILL:
			name = "EMR_EXTFLOODFILL ";
			break;
		case EMR_LINETO:
			name = "EMR_LINETO ";
			break;
		case EMR_ARCTO:
			name = "EMR_ARCTO ";
			break;
		case EMR_POLYDRAW:
			name = "EMR_POLYDRAW ";
			break;
		case EMR_SETARCDIRECTION:
			name = "EMR_SETARCDIRECTION ";
			break;
		case EMR_SETMITERLIMIT:
			name = "EMR_SETMITERLIMIT ";
			break;
		case EMR_BEGINPATH:
			name = "EMR_BEGINPATH ";
			break;
		case EMR_ENDPATH:
			name = "EMR_ENDPATH ";
			break;
		case EMR_CLOSEFIGURE:
			name = "EMR_CLOSEFIGURE ";
			break;
		case EMR_FILLPATH:
			name = "EMR_FILLPATH ";
			break;
		case EMR_STROKEANDFILLPATH:
			name = "EMR_STROKEANDFILLPATH ";
			break;
		case EMR_STROKEPATH:
			name = "EMR_STROKEPATH ";
			break;
		case EMR_FLATTENPATH:
			name = "EMR_FLATTENPATH ";
			break;
		case EMR_WIDENPATH:
			name = "EMR_WIDENPATH ";
			break;
		case EMR_SELECTCLIPPATH:
			name = "EMR_SELECTCLIPPATH ";
			break;
		case EMR_ABORTPATH:
			name = "EMR_ABORTPATH ";
			break;
		// The reserved codes 69, 107 and 117 are named explicitly, so they never reach the default
		// branch.
		case EMR_RESERVED_69:
			name = "EMR_RESERVED_69 ";
			break;
		case EMR_COMMENT:
			name = "EMR_COMMENT ";
			break;
		case EMR_FILLRGN:
			name = "EMR_FILLRGN ";
			break;
		case EMR_FRAMERGN:
			name = "EMR_FRAMERGN ";
			break;
		case EMR_INVERTRGN:
			name = "EMR_INVERTRGN ";
			break;
		case EMR_PAINTRGN:
			name = "EMR_PAINTRGN ";
			break;
		case EMR_EXTSELECTCLIPRGN:
			name = "EMR_EXTSELECTCLIPRGN ";
			break;
		case EMR_BITBLT:
			name = "EMR_BITBLT ";
			break;
		case EMR_STRETCHBLT:
			name = "EMR_STRETCHBLT ";
			break;
		case EMR_MASKBLT:
			name = "EMR_MASKBLT ";
			break;
		case EMR_PLGBLT:
			name = "EMR_PLGBLT ";
			break;
		case EMR_SETDIBITSTODEVICE:
			name = "EMR_SETDIBITSTODEVICE ";
			break;
		case EMR_STRETCHDIBITS:
			name = "EMR_STRETCHDIBITS ";
			break;
		case EMR_EXTCREATEFONTINDIRECTW:
			name = "EMR_EXTCREATEFONTINDIRECTW ";
			break;
		case EMR_EXTTEXTOUTA:
			name = "EMR_EXTTEXTOUTA ";
			break;
		case EMR_EXTTEXTOUTW:
			name = "EMR_EXTTEXTOUTW ";
			break;
		case EMR_POLYBEZIER16:
			name = "EMR_POLYBEZIER16 ";
			break;
		case EMR_POLYGON16:
			name = "EMR_POLYGON16 ";
			break;
		case EMR_POLYLINE16:
			name = "EMR_POLYLINE16 ";
			break;
		case EMR_POLYBEZIERTO16:
			name = "EMR_POLYBEZIERTO16 ";
			break;
		case EMR_POLYLINETO16:
			name = "EMR_POLYLINETO16 ";
			break;
		case EMR_POLYPOLYLINE16:
			name = "EMR_POLYPOLYLINE16 ";
			break;
		case EMR_POLYPOLYGON16:
			name = "EMR_POLYPOLYGON16 ";
			break;
		case EMR_POLYDRAW16:
			name = "EMR_POLYDRAW16 ";
			break;
		case EMR_CREATEMONOBRUSH:
			name = "EMR_CREATEMONOBRUSH ";
			break;
		case EMR_CREATEDIBPATTERNBRUSHPT:
			name = "EMR_CREATEDIBPATTERNBRUSHPT ";
			break;
		case EMR_EXTCREATEPEN:
			name = "EMR_EXTCREATEPEN ";
			break;
		case EMR_POLYTEXTOUTA:
			name = "EMR_POLYTEXTOUTA ";
			break;
		case EMR_POLYTEXTOUTW:
			name = "EMR_POLYTEXTOUTW ";
			break;
		case EMR_SETICMMODE:
			name = "EMR_SETICMMODE ";
			break;
		case EMR_CREATECOLORSPACE:
			name = "EMR_CREATECOLORSPACE ";
			break;
		case EMR_SETCOLORSPACE:
			name = "EMR_SETCOLORSPACE ";
			break;
		case EMR_DELETECOLORSPACE:
			name = "EMR_DELETECOLORSPACE ";
			break;
		case EMR_GLSRECORD:
			name = "EMR_GLSRECORD ";
			break;
		case EMR_GLSBOUNDEDRECORD:
			name = "EMR_GLSBOUNDEDRECORD ";
			break;
		case EMR_PIXELFORMAT:
			name = "EMR_PIXELFORMAT ";
			break;
		case EMR_DRAWESCAPE:
			name = "EMR_DRAWESCAPE ";
			break;
		case EMR_EXTESCAPE:
			name = "EMR_EXTESCAPE ";
			break;
		case EMR_RESERVED_107:
			name = "EMR_RESERVED_107 ";
			break;
		case EMR_SMALLTEXTOUT:
			name = "EMR_SMALLTEXTOUT ";
			break;
		case EMR_FORCEUFIMAPPING:
			name = "EMR_FORCEUFIMAPPING ";
			break;
		case EMR_NAMEDESCAPE:
			name = "EMR_NAMEDESCAPE ";
			break;
		case EMR_COLORCORRECTPALETTE:
			name = "EMR_COLORCORRECTPALETTE ";
			break;
		case EMR_SETICMPROFILEA:
			name = "EMR_SETICMPROFILEA ";
			break;
		case EMR_SETICMPROFILEW:
			name = "EMR_SETICMPROFILEW ";
			break;
		case EMR_ALPHABLEND:
			name = "EMR_ALPHABLEND ";
			break;
		case EMR_SETLAYOUT:
			name = "EMR_SETLAYOUT ";
			break;
		case EMR_TRANSPARENTBLT:
			name = "EMR_TRANSPARENTBLT ";
			break;
		case EMR_RESERVED_117:
			name = "EMR_RESERVED_117 ";
			break;
		case EMR_GRADIENTFILL:
			name = "EMR_GRADIENTFILL ";
			break;
		case EMR_SETLINKEDUFIS:
			name = "EMR_SETLINKEDUFIS ";
			break;
		case EMR_SETTEXTJUSTIFICATION:
			name = "EMR_SETTEXTJUSTIFICATION ";
			break;
		case EMR_COLORMATCHTOTARGETW:
			name = "EMR_COLORMATCHTOTARGETW ";
			break;
		case EMR_CREATECOLORSPACEW:
			// Unlike the cases above, this literal has no trailing space, so getName(0x7a) returns
			// the 21-character "EMR_CREATECOLORSPACEW".
			name = "EMR_CREATECOLORSPACEW";
			break;
		
		// This branch is reached for 0, for negative values and for anything above 0x7a. "UNKNOWN"
		// has no trailing space and is the same text for every such code, so the input number does
		// not appear in the result.
		default:
			name = "UNKNOWN";
			break;
		}
		// name is definitely assigned on every path, including default, which is why it compiles
		// without an initializer; the returned value is never null.
		return name;
	}
	/**
	 * Stores the given code as-is, including values that getName reports as UNKNOWN.
	 */
	public EMFRecord (int id) {
		this.id=id;
	}
}
