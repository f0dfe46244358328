/*
 * Declares thirty-eight int constants, TypeTag1 through TypeTag38, each holding the number in its
 * own name, from 1 to 38. Any class implementing the interface can use them unqualified, and no
 * methods are declared.
 */
package com.fenvedex;

public interface Combinable 
{
	int TypeTag1 = 1;
	int TypeTag2 = 2;
	int TypeTag3 = 3;
	int TypeTag4 = 4;
	int TypeTag5 = 5;
	int TypeTag6 = 6;
	int TypeTag7 = 7;
	int TypeTag8 = 8;
	int TypeTag9 = 9;
	int TypeTag10 = 10;
	int TypeTag11 = 11;
	int TypeTag12 = 12;
	int TypeTag13 = 13;
	int TypeTag14 = 14;
	int TypeTag15 = 15;
	int TypeTag16 = 16;
	int TypeTag17 = 17;
	int TypeTag18 = 18;
	int TypeTag19 = 19;
	int TypeTag20 = 20;
	int TypeTag21 = 21;
	int TypeTag22 = 22;
	int TypeTag23 = 23;
	int TypeTag24 = 24;
	int TypeTag25 = 25;
	int TypeTag26 = 26;
	int TypeTag27 = 27;
	int TypeTag28 = 28;
	int TypeTag29 = 29;
	int TypeTag30 = 30;
	int TypeTag31 = 31;
	int TypeTag32 = 32;
	int TypeTag33 = 33;
	int TypeTag34 = 34;
	int TypeTag35 = 35;
	int TypeTag36 = 36;
	int TypeTag37 = 37;
	int TypeTag38 = 38;
}
