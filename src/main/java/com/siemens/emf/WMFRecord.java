/*
 * Holds the integer type codes of metafile records as constants and turns a code back into its
 * constant's name for display or logging. The constants are compile-time values, which lets
 * getName use them directly as switch labels. Each of the 70 constants has its own case, so each
 * defined code maps to exactly the identifier that declares it, and any other value yields a fixed
 * fallback. An instance only stores a code passed to its constructor, and the lookup itself is
 * static.
 */
package com.siemens.emf;

/**
 * Instances wrap one record code; the name lookup below works without an instance.
 */
public class WMFRecord {
	
	/**
	 * The codes are package-private and listed in ascending order of value, from 0 up to 3907.
	 * Their values are distinct, which Java requires for them to share one switch. A new code has
	 * to get both a constant here and a matching case in getName, or getName reports it as
	 * UNKNOWN.
	 */
	static final int META_EOF = 0;
	static final int META_SAVEDC = 30;
	static final int META_REALIZEPALETTE = 53;
	static final int META_SETPALENTRIES = 55;
	static final int META_CREATEPALETTE = 247;
	static final int META_SETBKMODE = 258;
	static final int META_SETMAPMODE = 259;
	static final int META_SETROP2 = 260;
	static final int META_SETRELABS = 261;
	static final int META_SETPOLYFILLMODE = 262;
	static final int META_SETSTRETCHBLTMODE = 263;
	static final int META_SETTEXTCHAREXTRA = 264;
	static final int META_RESTOREDC = 295;
	static final int META_INVERTREGION = 298;
	static final int META_PAINTREGION = 299;
	static final int META_SELECTCLIPREGION = 300;
	static final int META_SELECTOBJECT = 301;
	static final int META_SETTEXTALIGN = 302;
	static final int META_RESIZEPALETTE = 313;
	static final int META_DIBCREATEPATTERNBRUSH = 322;
	static final int META_SETLAYOUT = 329;
	static final int META_DELETEOBJECT = 496;
	static final int META_CREATEPATTERNBRUSH = 505;
	static final int META_SETBKCOLOR = 513;
	static final int META_SETTEXTCOLOR = 521;
	static final int META_SETTEXTJUSTIFICATION = 522;
	static final int META_SETWINDOWORG = 523;
	static final int META_SETWINDOWEXT = 524;
	static final int META_SETVIEWPORTORG = 525;
	static final int META_SETVIEWPORTEXT = 526;
	static final int META_OFFSETWINDOWORG = 527;
	static final int META_OFFSETVIEWPORTORG = 529;
	static final int META_LINETO = 531;
	static final int META_MOVETO = 532;
	static final int META_OFFSETCLIPRGN = 544;
	static final int META_FILLREGION = 552;
	static final int META_SETMAPPERFLAGS = 561;
	static final int META_SELECTPALETTE = 564;
	static final int META_CREATEPENINDIRECT = 762;
	static final int META_CREATEFONTINDIRECT = 763;
	static final int META_CREATEBRUSHINDIRECT = 764;
	static final int META_POLYGON = 804;
	static final int META_POLYLINE = 805;
	static final int META_SCALEWINDOWEXT = 1040;
	static final int META_SCALEVIEWPORTEXT = 1042;
	static final int META_EXCLUDECLIPRECT = 1045;
	static final int META_INTERSECTCLIPRECT = 1046;
	static final int META_ELLIPSE = 1048;
	static final int META_FLOODFILL = 1049;
	static final int META_RECTANGLE = 1051;
	static final int META_SETPIXEL = 1055;
	static final int META_FRAMEREGION = 1065;
	static final int META_ANIMATEPALETTE = 1078;
	static final int META_TEXTOUT = 1313;
	static final int META_POLYPOLYGON = 1336;
	static final int META_EXTFLOODFILL = 1352;
	static final int META_ROUNDRECT = 1564;
	static final int META_PATBLT = 1565;
	static final int META_ESCAPE = 1574;
	static final int META_CREATEREGION = 1791;
	static final int META_ARC = 2071;
	static final int META_PIE = 2074;
	static final int META_CHORD = 2096;
	static final int META_BITBLT = 2338;
	static final int META_DIBBITBLT = 2368;
	static final int META_EXTTEXTOUT = 2610;
	static final int META_STRETCHBLT = 2851;
	static final int META_DIBSTRETCHBLT = 2881;
	static final int META_SETDIBTODEV = 3379;
	static final int META_STRETCHDIB = 3907;

	private final int id;

	/**
	 * Accepts any int without checking it against the constants, so a code with no matching
	 * constant is stored as given.
	 */
	public WMFRecord(int recordId) {
		this.id = recordId;
	}

	/**
	 * Static and independent of the stored id, so callers can name a raw code read from a stream
	 * without building a record first. The string returned is the constant's own identifier, for
	 * example getName(531) gives "META_LINETO" and getName(532) gives "META_MOVETO".
	 */
	public static String getName(int id) {
		String name;
		// The cases are not in the same order as the constant declarations. Order does not matter
		// here because each label is distinct and every case ends in break, so exactly one branch
		// runs.
		switch (id) {
		// Code 0 marks the end of the record stream and still gets a proper name rather than the
		// fallback.
		case META_EOF:
			name = "META_EOF";
			break;
		case META_REALIZEPALETTE:
			name = "META_REALIZEPALETTE";
			break;
		case META_SETPALENTRIES:
			name = "META_SETPALENTRIES";
			break;
		case META_CREATEPALETTE:
			name = "META_CREATEPALETTE";
			break;
		case META_SETBKMODE:
			name = "META_SETBKMODE";
			break;
		case META_SETMAPMODE:
			name = "META_SETMAPMODE";
			break;
		case META_SETROP2:
			name = "META_SETROP2";
			break;
		case META_SETRELABS:
			name = "META_SETRELABS";
			break;
		case META_SETPOLYFILLMODE:
			name = "META_SETPOLYFILLMODE";
			break;
		case META_SETSTRETCHBLTMODE:
			name = "META_SETSTRETCHBLTMODE";
			break;
		case META_SETTEXTCHAREXTRA:
			name = "META_SETTEXTCHAREXTRA";
			break;
		case META_SETTEXTCOLOR:
			name = "META_SETTEXTCOLOR";
			break;
		case META_SETTEXTJUSTIFICATION:
			name = "META_SETTEXTJUSTIFICATION";
			break;
		case META_SETWINDOWORG:
			name = "META_SETWINDOWORG";
			break;
		case META_SETWINDOWEXT:
			name = "META_SETWINDOWEXT";
			break;
		case META_SETVIEWPORTORG:
			name = "META_SETVIEWPORTORG";
			break;
		case META_SETVIEWPORTEXT:
			name = "META_SETVIEWPORTEXT";
			break;
		case META_OFFSETWINDOWORG:
			name = "META_OFFSETWINDOWORG";
			break;
		case META_SCALEWINDOWEXT:
			name = "META_SCALEWINDOWEXT";
			break;
		case META_OFFSETVIEWPORTORG:
			name = "META_OFFSETVIEWPORTORG";
			break;
		case META_SCALEVIEWPORTEXT:
			name = "META_SCALEVIEWPORTEXT";
			break;
		case META_LINETO:
			name = "META_LINETO";
			break;
		case META_MOVETO:
			name = "META_MOVETO";
			break;
		case META_EXCLUDECLIPRECT:
			name = "META_EXCLUDECLIPRECT";
			break;
		case META_INTERSECTCLIPRECT:
			name = "META_INTERSECTCLIPRECT";
			break;
		// The save and restore cases sit apart from their neighbours by value but behave the same
		// way, each assigning a name and breaking.
		case META_SAVEDC:
			name = "META_SAVEDC";
			break;
		case META_RESTOREDC:
			name = "META_RESTOREDC";
			break;
		case META_RECTANGLE:
			name = "META_RECTANGLE";
			break;
		case META_SETLAYOUT:
			name = "META_SETLAYOUT";
			break;
		case META_ROUNDRECT:
			name = "META_ROUNDRECT";
			break;
		case META_ELLIPSE:
			name = "META_ELLIPSE";
			break;
		case META_ANIMATEPALETTE:
			name = "META_ANIMATEPALETTE";
			break;
		case META_SETPIXEL:
			name = "META_SETPIXEL";
			break;
		case META_ARC:
			name = "META_ARC";
			break;
		case META_PIE:
			name = "META_PIE";
			break;
		case META_CHORD:
			name = "META_CHORD";
			break;
		case META_SELECTPALETTE:
			name = "META_SELECTPALETTE";
			break;
		case META_RESIZEPALETTE:
			name = "META_RESIZEPALETTE";
			break;
		case META_DIBBITBLT:
			name = "META_DIBBITBLT";
			break;
		case META_DIBSTRETCHBLT:
			name = "META_DIBSTRETCHBLT";
			break;
		case META_DIBCREATEPATTERNBRUSH:
			name = "META_DIBCREATEPATTERNBRUSH";
			break;
		case META_STRETCHDIB:
			name = "META_STRETCHDIB";
			break;
		case META_EXTFLOODFILL:
			name = "META_EXTFLOODFILL";
			break;
		case META_DELETEOBJECT:
			name = "META_DELETEOBJECT";
			break;
		case META_CREATEPATTERNBRUSH:
			name = "META_CREATEPATTERNBRUSH";
			break;
		case META_SETBKCOLOR:
			name = "META_SETBKCOLOR";
			break;
		case META_CREATEPENINDIRECT:
			name = "META_CREATEPENINDIRECT";
			break;
		case META_CREATEFONTINDIRECT:
			name = "META_CREATEFONTINDIRECT";
			break;
		case META_CREATEBRUSHINDIRECT:
			name = "META_CREATEBRUSHINDIRECT";
			break;
		case META_POLYGON:
			name = "META_POLYGON";
			break;
		case META_POLYLINE:
			name = "META_POLYLINE";
			break;
		case META_ESCAPE:
			name = "META_ESCAPE";
			break;
		case META_SETMAPPERFLAGS:
			name = "META_SETMAPPERFLAGS";
			break;
		case META_FLOODFILL:
			name = "META_FLOODFILL";
			break;
		case META_FRAMEREGION:
			name = "META_FRAMEREGION";
			break;
		case META_PATBLT:
			name = "META_PATBLT";
			break;
		case META_SETDIBTODEV:
			name = "META_SETDIBTODEV";
			break;
		case META_STRETCHBLT:
			name = "META_STRETCHBLT";
			break;
		case META_POLYPOLYGON:
			name = "META_POLYPOLYGON";
			break;
		case META_OFFSETCLIPRGN:
			name = "META_OFFSETCLIPRGN";
			break;
		case META_BITBLT:
			name = "META_BITBLT";
			break;
		case META_TEXTOUT:
			name = "META_TEXTOUT";
			break;
		case META_EXTTEXTOUT:
			name = "META_EXTTEXTOUT";
			break;
		case META_FILLREGION:
			name = "META_FILLREGION";
			break;
		case META_INVERTREGION:
			name = "META_INVERTREGION";
			break;
		case META_PAINTREGION:
			name = "META_PAINTREGION";
			break;
		case META_SELECTCLIPREGION:
			name = "META_SELECTCLIPREGION";
			break;
		case META_SELECTOBJECT:
			name = "META_SELECTOBJECT";
			break;
		case META_SETTEXTALIGN:
			name = "META_SETTEXTALIGN";
			break;
		case META_CREATEREGION:
			name = "META_CREATEREGION";
			break;
		// Any code without a case lands here, including negatives and values between defined
		// codes. For example, getName(1) and getName(-5) both return "UNKNOWN", so this string is
		// never confused with a real constant name.
		default:
			name = "UNKNOWN";
			break;
		}
		// The single return after the switch always has a value, because every path, including the
		// default, assigns name.
		return name;
	}
}
