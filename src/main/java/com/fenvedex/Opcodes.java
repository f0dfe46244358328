/*
 * Declares a named byte constant for each tag from 0 to 127 and from -128 to -55, four kind
 * constants, and a table of OpcodeInfo descriptors built once when the interface is initialized.
 * The table lists one descriptor per tag in unsigned byte order, so index tag & 0xFF reaches the
 * entry for a tag. Plain OpcodeInfo entries carry a tag, a kind and two further numbers. The
 * subclass entries mark the tags that those subclasses describe.
 */
package com.fenvedex;

// ******************************************************************************************
// Opcodes
// ******************************************************************************************

public interface Opcodes {

	/**
	 * Kind values go in the second argument of most descriptors, and as interface fields they are
	 * implicitly public, static and final. One InvokeOpcode entry and both LongGotoOpcode entries
	 * pass the literal 5 in that position, a value none of these constants names.
	 */
	int Kind1 = 1;
	int Kind2 = 2;
	int Kind3 = 3;
	int Kind4 = 4;

	/**
	 * Each tag is a byte equal to its number. This run covers every non-negative byte, 0 through
	 * 127, and Tag127 is the largest value a Java byte holds.
	 */
	byte Tag0 = 0;
	byte Tag1 = 1;
	byte Tag2 = 2;
	byte Tag3 = 3;
	byte Tag4 = 4;
	byte Tag5 = 5;
	byte Tag6 = 6;
	byte Tag7 = 7;
	byte Tag8 = 8;
	byte Tag9 = 9;
	byte Tag10 = 10;
	byte Tag11 = 11;
	byte Tag12 = 12;
	byte Tag13 = 13;
	byte Tag14 = 14;
	byte Tag15 = 15;
	/**
	 * Tag16 to Tag25 and Tag54 to Tag58 are the only non-negative tags whose descriptors use Kind2
	 * or Kind3; every other tag from 0 to 127 uses Kind1.
	 */
	byte Tag16 = 16;
	byte Tag17 = 17;
	byte Tag18 = 18;
	byte Tag19 = 19;
	byte Tag20 = 20;
	byte Tag21 = 21;
	byte Tag22 = 22;
	byte Tag23 = 23;
	byte Tag24 = 24;
	/**
	 * Tag25, Tag42 to Tag45, Tag58 and Tag75 to Tag78 carry ConstOpcode descriptors. Tag46 to
	 * Tag53 carry FixedOpcode descriptors with 2 as third argument. Tag79 to Tag86 also carry
	 * FixedOpcode descriptors, with 3 or 4 as third argument and 0 as the last.
	 */
	byte Tag25 = 25;
	byte Tag26 = 26;
	byte Tag27 = 27;
	byte Tag28 = 28;
	byte Tag29 = 29;
	byte Tag30 = 30;
	byte Tag31 = 31;
	byte Tag32 = 32;
	byte Tag33 = 33;
	byte Tag34 = 34;
	byte Tag35 = 35;
	byte Tag36 = 36;
	byte Tag37 = 37;
	byte Tag38 = 38;
	byte Tag39 = 39;
	byte Tag40 = 40;
	byte Tag41 = 41;
	byte Tag42 = 42;
	byte Tag43 = 43;
	byte Tag44 = 44;
	byte Tag45 = 45;
	byte Tag46 = 46;
	byte Tag47 = 47;
	byte Tag48 = 48;
	byte Tag49 = 49;
	byte Tag50 = 50;
	byte Tag51 = 51;
	byte Tag52 = 52;
	byte Tag53 = 53;
	byte Tag54 = 54;
	byte Tag55 = 55;
	byte Tag56 = 56;
	byte Tag57 = 57;
	byte Tag58 = 58;
	byte Tag59 = 59;
	byte Tag60 = 60;
	byte Tag61 = 61;
	byte Tag62 = 62;
	byte Tag63 = 63;
	byte Tag64 = 64;
	byte Tag65 = 65;
	byte Tag66 = 66;
	byte Tag67 = 67;
	byte Tag68 = 68;
	byte Tag69 = 69;
	byte Tag70 = 70;
	byte Tag71 = 71;
	byte Tag72 = 72;
	byte Tag73 = 73;
	byte Tag74 = 74;
	byte Tag75 = 75;
	byte Tag76 = 76;
	byte Tag77 = 77;
	byte Tag78 = 78;
	byte Tag79 = 79;
	byte Tag80 = 80;
	byte Tag81 = 81;
	byte Tag82 = 82;
	byte Tag83 = 83;
	byte Tag84 = 84;
	byte Tag85 = 85;
	byte Tag86 = 86;
	byte Tag87 = 87;
	byte Tag88 = 88;
	byte Tag89 = 89;
	byte Tag90 = 90;
	byte Tag91 = 91;
	byte Tag92 = 92;
	byte Tag93 = 93;
	byte Tag94 = 94;
	byte Tag95 = 95;
	/**
	 * From Tag96 to TagNeg125 the descriptors come in pairs, an even tag followed by an odd tag
	 * whose two numbers are larger. Most pairs are (2, 1) then (4, 2). Tag116 to Tag119 use (1, 1)
	 * then (2, 2), and Tag120 to Tag125 use (2, 1) then (3, 2).
	 */
	byte Tag96 = 96;
	byte Tag97 = 97;
	byte Tag98 = 98;
	byte Tag99 = 99;
	byte Tag100 = 100;
	byte Tag101 = 101;
	byte Tag102 = 102;
	byte Tag103 = 103;
	byte Tag104 = 104;
	byte Tag105 = 105;
	byte Tag106 = 106;
	byte Tag107 = 107;
	byte Tag108 = 108;
	byte Tag109 = 109;
	byte Tag110 = 110;
	byte Tag111 = 111;
	byte Tag112 = 112;
	byte Tag113 = 113;
	byte Tag114 = 114;
	byte Tag115 = 115;
	byte Tag116 = 116;
	byte Tag117 = 117;
	byte Tag118 = 118;
	byte Tag119 = 119;
	byte Tag120 = 120;
	byte Tag121 = 121;
	byte Tag122 = 122;
	byte Tag123 = 123;
	byte Tag124 = 124;
	byte Tag125 = 125;
	byte Tag126 = 126;
	byte Tag127 = 127;

	/**
	 * Tags above 127 cannot be written as positive byte literals, so they continue as negatives.
	 * TagNeg128 has the same bits as unsigned 128, since -128 & 0xFF is 128, and TagNeg55 matches
	 * unsigned 201.
	 */
	byte TagNeg128 = -128;
	byte TagNeg127 = -127;
	byte TagNeg126 = -126;
	byte TagNeg125 = -125;
	byte TagNeg124 = -124;
	byte TagNeg123 = -123;
	byte TagNeg122 = -122;
	byte TagNeg121 = -121;
	byte TagNeg120 = -120;
	byte TagNeg119 = -119;

	byte TagNeg118 = -118;
	byte TagNeg117 = -117;
	byte TagNeg116 = -116;
	byte TagNeg115 = -115;
	byte TagNeg114 = -114;
	byte TagNeg113 = -113;
	byte TagNeg112 = -112;
	byte TagNeg111 = -111;
	byte TagNeg110 = -110;
	byte TagNeg109 = -109;

	/**
	 * TagNeg103 to TagNeg90 get ShortJumpOpcode descriptors, all of kind Kind3. Their third
	 * argument is 1 up to TagNeg98 and 2 from TagNeg97 on.
	 */
	byte TagNeg108 = -108;
	byte TagNeg107 = -107;
	byte TagNeg106 = -106;
	byte TagNeg105 = -105;
	byte TagNeg104 = -104;
	byte TagNeg103 = -103;
	byte TagNeg102 = -102;
	byte TagNeg101 = -101;
	byte TagNeg100 = -100;
	byte TagNeg99 = -99;

	byte TagNeg98 = -98;
	byte TagNeg97 = -97;
	byte TagNeg96 = -96;
	byte TagNeg95 = -95;
	byte TagNeg94 = -94;
	byte TagNeg93 = -93;
	byte TagNeg92 = -92;
	byte TagNeg91 = -91;
	byte TagNeg90 = -90;
	/**
	 * TagNeg89 and TagNeg88 get GotoOpcode descriptors. TagNeg87 and TagNeg84 to TagNeg79 get
	 * ReturnOpcode descriptors. TagNeg78 to TagNeg75 get FieldRefOpcode descriptors, which take a
	 * fifth argument. TagNeg74 to TagNeg71 get InvokeOpcode descriptors built from only a tag and
	 * a kind.
	 */
	byte TagNeg89 = -89;

	byte TagNeg88 = -88;
	byte TagNeg87 = -87;
	byte TagNeg86 = -86;
	byte TagNeg85 = -85;
	byte TagNeg84 = -84;
	byte TagNeg83 = -83;
	byte TagNeg82 = -82;
	byte TagNeg81 = -81;
	byte TagNeg80 = -80;
	byte TagNeg79 = -79;

	byte TagNeg78 = -78;
	byte TagNeg77 = -77;
	byte TagNeg76 = -76;
	byte TagNeg75 = -75;
	byte TagNeg74 = -74;
	byte TagNeg73 = -73;
	byte TagNeg72 = -72;
	byte TagNeg71 = -71;
	byte TagNeg70 = -70;
	byte TagNeg69 = -69;

	byte TagNeg68 = -68;
	byte TagNeg67 = -67;
	byte TagNeg66 = -66;
	/**
	 * TagNeg65 is the only tag in this run with a ReturnOpcode descriptor, and the slots for
	 * TagNeg60 and TagNeg59 hold WideOpcode and IincOpcode.
	 */
	byte TagNeg65 = -65;
	byte TagNeg64 = -64;
	byte TagNeg63 = -63;
	byte TagNeg62 = -62;
	byte TagNeg61 = -61;
	byte TagNeg60 = -60;
	byte TagNeg59 = -59;

	/**
	 * TagNeg58 and TagNeg57 get ShortJumpOpcode descriptors, and TagNeg56 and TagNeg55 get
	 * LongGotoOpcode descriptors. The named tags stop at TagNeg55, so bytes -54 to -1 have neither
	 * a constant nor a descriptor, and the table has 202 entries.
	 */
	byte TagNeg58 = -58;
	byte TagNeg57 = -57;
	byte TagNeg56 = -56;
	byte TagNeg55 = -55;

	/**
	 * Entries are written in tag order, so index equals tag & 0xFF: index 0 holds Tag0, 127 holds
	 * Tag127, 128 holds TagNeg128 and 201 holds TagNeg55. LookupSwitchOpcode and TableSwitchOpcode
	 * take no arguments and sit at 170 and 171, the slots of TagNeg86 and TagNeg85. WideOpcode and
	 * IincOpcode likewise sit at 196 and 197, the slots of TagNeg60 and TagNeg59. Inserting or
	 * removing an entry shifts every later tag onto another tag's descriptor.
	 */
	OpcodeInfo[] descriptors = {
			new OpcodeInfo(Tag0, Kind1, 0, 0),
			new OpcodeInfo(Tag1, Kind1, 0, 1),
			new OpcodeInfo(Tag2, Kind1, 0, 1),
			new OpcodeInfo(Tag3, Kind1, 0, 1),
			new OpcodeInfo(Tag4, Kind1, 0, 1),
			new OpcodeInfo(Tag5, Kind1, 0, 1),
			new OpcodeInfo(Tag6, Kind1, 0, 1),
			new OpcodeInfo(Tag7, Kind1, 0, 1),
			new OpcodeInfo(Tag8, Kind1, 0, 1),
			new OpcodeInfo(Tag9, Kind1, 0, 2),
			new OpcodeInfo(Tag10, Kind1, 0, 2),
			new OpcodeInfo(Tag11, Kind1, 0, 1),
			new OpcodeInfo(Tag12, Kind1, 0, 1),
			new OpcodeInfo(Tag13, Kind1, 0, 1),
			new OpcodeInfo(Tag14, Kind1, 0, 2),
			new OpcodeInfo(Tag15, Kind1, 0, 2),
			new OpcodeInfo(Tag16, Kind2, 0, 1),
			new OpcodeInfo(Tag17, Kind3, 0, 1),
			new OpcodeInfo(Tag18, Kind2, 0, 1),
			new OpcodeInfo(Tag19, Kind3, 0, 1),
			new OpcodeInfo(Tag20, Kind3, 0, 2),
			new OpcodeInfo(Tag21, Kind2, 0, 1),
			new OpcodeInfo(Tag22, Kind2, 0, 2),
			new OpcodeInfo(Tag23, Kind2, 0, 1),
			new OpcodeInfo(Tag24, Kind2, 0, 2),
			new OpcodeInfo.ConstOpcode(Tag25, Kind2, 0, 1),
			new OpcodeInfo(Tag26, Kind1, 0, 1),
			new OpcodeInfo(Tag27, Kind1, 0, 1),
			new OpcodeInfo(Tag28, Kind1, 0, 1),
			new OpcodeInfo(Tag29, Kind1, 0, 1),
			new OpcodeInfo(Tag30, Kind1, 0, 2),
			new OpcodeInfo(Tag31, Kind1, 0, 2),
			new OpcodeInfo(Tag32, Kind1, 0, 2),
			new OpcodeInfo(Tag33, Kind1, 0, 2),
			new OpcodeInfo(Tag34, Kind1, 0, 1),
			new OpcodeInfo(Tag35, Kind1, 0, 1),
			new OpcodeInfo(Tag36, Kind1, 0, 1),
			new OpcodeInfo(Tag37, Kind1, 0, 1),
			new OpcodeInfo(Tag38, Kind1, 0, 2),
			new OpcodeInfo(Tag39, Kind1, 0, 2),
			new OpcodeInfo(Tag40, Kind1, 0, 2),
			new OpcodeInfo(Tag41, Kind1, 0, 2),
			new OpcodeInfo.ConstOpcode(Tag42, Kind1, 0, 1),
			new OpcodeInfo.ConstOpcode(Tag43, Kind1, 0, 1),
			new OpcodeInfo.ConstOpcode(Tag44, Kind1, 0, 1),
			new OpcodeInfo.ConstOpcode(Tag45, Kind1, 0, 1),
			new OpcodeInfo.FixedOpcode(Tag46, Kind1, 2, 1),
			new OpcodeInfo.FixedOpcode(Tag47, Kind1, 2, 2),
			new OpcodeInfo.FixedOpcode(Tag48, Kind1, 2, 1),
			new OpcodeInfo.FixedOpcode(Tag49, Kind1, 2, 2),
			new OpcodeInfo.FixedOpcode(Tag50, Kind1, 2, 1),
			new OpcodeInfo.FixedOpcode(Tag51, Kind1, 2, 1),
			new OpcodeInfo.FixedOpcode(Tag52, Kind1, 2, 1),
			new OpcodeInfo.FixedOpcode(Tag53, Kind1, 2, 1),
			new OpcodeInfo(Tag54, Kind2, 1, 0),
			new OpcodeInfo(Tag55, Kind2, 2, 0),
			new OpcodeInfo(Tag56, Kind2, 1, 0),
			new OpcodeInfo(Tag57, Kind2, 2, 0),
			new OpcodeInfo.ConstOpcode(Tag58, Kind2, 1, 0),
			new OpcodeInfo(Tag59, Kind1, 1, 0),
			new OpcodeInfo(Tag60, Kind1, 1, 0),
			new OpcodeInfo(Tag61, Kind1, 1, 0),
			new OpcodeInfo(Tag62, Kind1, 1, 0),
			new OpcodeInfo(Tag63, Kind1, 2, 0),
			new OpcodeInfo(Tag64, Kind1, 2, 0),
			new OpcodeInfo(Tag65, Kind1, 2, 0),
			new OpcodeInfo(Tag66, Kind1, 2, 0),
			new OpcodeInfo(Tag67, Kind1, 1, 0),
			new OpcodeInfo(Tag68, Kind1, 1, 0),
			new OpcodeInfo(Tag69, Kind1, 1, 0),
			new OpcodeInfo(Tag70, Kind1, 1, 0),
			new OpcodeInfo(Tag71, Kind1, 2, 0),
			new OpcodeInfo(Tag72, Kind1, 2, 0),
			new OpcodeInfo(Tag73, Kind1, 2, 0),
			new OpcodeInfo(Tag74, Kind1, 2, 0),
			new OpcodeInfo.ConstOpcode(Tag75, Kind1, 1, 0),
			new OpcodeInfo.ConstOpcode(Tag76, Kind1, 1, 0),
			new OpcodeInfo.ConstOpcode(Tag77, Kind1, 1, 0),
			new OpcodeInfo.ConstOpcode(Tag78, Kind1, 1, 0),
			new OpcodeInfo.FixedOpcode(Tag79, Kind1, 3, 0),
			new OpcodeInfo.FixedOpcode(Tag80, Kind1, 4, 0),
			new OpcodeInfo.FixedOpcode(Tag81, Kind1, 3, 0),
			new OpcodeInfo.FixedOpcode(Tag82, Kind1, 4, 0),
			new OpcodeInfo.FixedOpcode(Tag83, Kind1, 3, 0),
			new OpcodeInfo.FixedOpcode(Tag84, Kind1, 3, 0),
			new OpcodeInfo.FixedOpcode(Tag85, Kind1, 3, 0),
			new OpcodeInfo.FixedOpcode(Tag86, Kind1, 3, 0),
			new OpcodeInfo(Tag87, Kind1, 1, 0),
			new OpcodeInfo(Tag88, Kind1, 2, 0),
			new OpcodeInfo(Tag89, Kind1, 0, 1),
			new OpcodeInfo(Tag90, Kind1, 2, 3),
			new OpcodeInfo(Tag91, Kind1, 3, 4),
			new OpcodeInfo(Tag92, Kind1, 0, 2),
			new OpcodeInfo(Tag93, Kind1, 3, 5),
			new OpcodeInfo(Tag94, Kind1, 4, 6),
			new OpcodeInfo(Tag95, Kind1, 2, 2),
			new OpcodeInfo(Tag96, Kind1, 2, 1),
			new OpcodeInfo(Tag97, Kind1, 4, 2),
			new OpcodeInfo(Tag98, Kind1, 2, 1),
			new OpcodeInfo(Tag99, Kind1, 4, 2),
			new OpcodeInfo(Tag100, Kind1, 2, 1),
			new OpcodeInfo(Tag101, Kind1, 4, 2),
			new OpcodeInfo(Tag102, Kind1, 2, 1),
			new OpcodeInfo(Tag103, Kind1, 4, 2),
			new OpcodeInfo(Tag104, Kind1, 2, 1),
			new OpcodeInfo(Tag105, Kind1, 4, 2),
			new OpcodeInfo(Tag106, Kind1, 2, 1),
			new OpcodeInfo(Tag107, Kind1, 4, 2),
			new OpcodeInfo(Tag108, Kind1, 2, 1),
			new OpcodeInfo(Tag109, Kind1, 4, 2),
			new OpcodeInfo(Tag110, Kind1, 2, 1),
			new OpcodeInfo(Tag111, Kind1, 4, 2),
			new OpcodeInfo(Tag112, Kind1, 2, 1),
			new OpcodeInfo(Tag113, Kind1, 4, 2),
			new OpcodeInfo(Tag114, Kind1, 2, 1),
			new OpcodeInfo(Tag115, Kind1, 4, 2),
			new OpcodeInfo(Tag116, Kind1, 1, 1),
			new OpcodeInfo(Tag117, Kind1, 2, 2),
			new OpcodeInfo(Tag118, Kind1, 1, 1),
			new OpcodeInfo(Tag119, Kind1, 2, 2),
			new OpcodeInfo(Tag120, Kind1, 2, 1),
			new OpcodeInfo(Tag121, Kind1, 3, 2),
			new OpcodeInfo(Tag122, Kind1, 2, 1),
			new OpcodeInfo(Tag123, Kind1, 3, 2),
			new OpcodeInfo(Tag124, Kind1, 2, 1),
			new OpcodeInfo(Tag125, Kind1, 3, 2),
			new OpcodeInfo(Tag126, Kind1, 2, 1),
			new OpcodeInfo(Tag127, Kind1, 4, 2),
			new OpcodeInfo(TagNeg128, Kind1, 2, 1),
			new OpcodeInfo(TagNeg127, Kind1, 4, 2),
			new OpcodeInfo(TagNeg126, Kind1, 2, 1),
			new OpcodeInfo(TagNeg125, Kind1, 4, 2),
			new OpcodeInfo(TagNeg124, Kind3, 0, 0),
			new OpcodeInfo(TagNeg123, Kind1, 1, 2),
			new OpcodeInfo(TagNeg122, Kind1, 1, 1),
			new OpcodeInfo(TagNeg121, Kind1, 1, 2),
			new OpcodeInfo(TagNeg120, Kind1, 2, 1),
			new OpcodeInfo(TagNeg119, Kind1, 2, 1),
			new OpcodeInfo(TagNeg118, Kind1, 2, 2),
			new OpcodeInfo(TagNeg117, Kind1, 1, 1),
			new OpcodeInfo(TagNeg116, Kind1, 1, 2),
			new OpcodeInfo(TagNeg115, Kind1, 1, 2),
			new OpcodeInfo(TagNeg114, Kind1, 2, 1),
			new OpcodeInfo(TagNeg113, Kind1, 2, 2),
			new OpcodeInfo(TagNeg112, Kind1, 2, 1),
			new OpcodeInfo(TagNeg111, Kind1, 1, 1),
			new OpcodeInfo(TagNeg110, Kind1, 1, 1),
			new OpcodeInfo(TagNeg109, Kind1, 1, 1),
			new OpcodeInfo(TagNeg108, Kind1, 4, 1),
			new OpcodeInfo(TagNeg107, Kind1, 2, 1),
			new OpcodeInfo(TagNeg106, Kind1, 2, 1),
			new OpcodeInfo(TagNeg105, Kind1, 4, 1),
			new OpcodeInfo(TagNeg104, Kind1, 4, 1),
			new OpcodeInfo.ShortJumpOpcode(TagNeg103, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg102, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg101, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg100, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg99, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg98, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg97, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg96, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg95, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg94, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg93, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg92, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg91, Kind3, 2, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg90, Kind3, 2, 0),
			new OpcodeInfo.GotoOpcode(TagNeg89, Kind3, 0, 0),
			new OpcodeInfo.GotoOpcode(TagNeg88, Kind3, 0, 1),
			new OpcodeInfo.ReturnOpcode(TagNeg87, Kind2, 0, 0),
			new OpcodeInfo.LookupSwitchOpcode(),
			new OpcodeInfo.TableSwitchOpcode(),
			new OpcodeInfo.ReturnOpcode(TagNeg84, Kind1, 1, 0),
			new OpcodeInfo.ReturnOpcode(TagNeg83, Kind1, 2, 0),
			new OpcodeInfo.ReturnOpcode(TagNeg82, Kind1, 1, 0),
			new OpcodeInfo.ReturnOpcode(TagNeg81, Kind1, 2, 0),
			new OpcodeInfo.ReturnOpcode(TagNeg80, Kind1, 1, 0),
			new OpcodeInfo.ReturnOpcode(TagNeg79, Kind1, 0, 0),
			new OpcodeInfo.FieldRefOpcode(TagNeg78, Kind3, 0, 1, 0),
			new OpcodeInfo.FieldRefOpcode(TagNeg77, Kind3, 1, 0, 0),
			new OpcodeInfo.FieldRefOpcode(TagNeg76, Kind3, 1, 1, 1),
			new OpcodeInfo.FieldRefOpcode(TagNeg75, Kind3, 2, 0, 2),
			new OpcodeInfo.InvokeOpcode(TagNeg74, Kind3),
			new OpcodeInfo.InvokeOpcode(TagNeg73, Kind3),
			new OpcodeInfo.InvokeOpcode(TagNeg72, Kind3),
			new OpcodeInfo.InvokeOpcode(TagNeg71, 5),
			new OpcodeInfo(TagNeg70, Kind1, 0, 0),
			new OpcodeInfo(TagNeg69, Kind3, 0, 1),
			new OpcodeInfo(TagNeg68, Kind2, 1, 1),
			new OpcodeInfo(TagNeg67, Kind3, 1, 1),
			new OpcodeInfo(TagNeg66, Kind1, 1, 1),
			new OpcodeInfo.ReturnOpcode(TagNeg65, Kind1, 1, 0),
			new OpcodeInfo(TagNeg64, Kind3, 1, 1),
			new OpcodeInfo(TagNeg63, Kind3, 1, 1),
			new OpcodeInfo(TagNeg62, Kind1, 1, 0),
			new OpcodeInfo(TagNeg61, Kind1, 1, 0),
			new OpcodeInfo.WideOpcode(),
			new OpcodeInfo.IincOpcode(),
			new OpcodeInfo.ShortJumpOpcode(TagNeg58, Kind3, 1, 0),
			new OpcodeInfo.ShortJumpOpcode(TagNeg57, Kind3, 1, 0),
			new OpcodeInfo.LongGotoOpcode(TagNeg56, 5, 0, 0),
			new OpcodeInfo.LongGotoOpcode(TagNeg55, 5, 0, 1),
		};
}
