package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.velvevik.orbit.ui.rename_group.MatrixNamerUI;

//!
//! The row names the matrix namer offers: JEDEC rows skip I, O, Q, S, X and Z and go on with AA
//! after Y; the plain alphabet goes on with AA after Z.
//!
public class JedecRowNamesTest {

	@Test
	void theMatrixNamerNamesRowsInTheJedecAlphabet() {
		String rows = MatrixNamerUI.CharsOpt.AlphaJedec.getGenerator().limit(23).collect(Collectors.joining(","));
		assertEquals("A,B,C,D,E,F,G,H,J,K,L,M,N,P,R,T,U,V,W,Y,AA,AB,AC", rows);
	}

	@Test
	void thePlainAlphabetGoesOnAfterZ() {
		String rows = MatrixNamerUI.CharsOpt.Alpha.getGenerator().skip(24).limit(4).collect(Collectors.joining(","));
		assertEquals("Y,Z,AA,AB", rows);
	}
}
