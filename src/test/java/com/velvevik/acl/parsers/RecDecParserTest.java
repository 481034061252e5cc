/*
 * Reads a small file token by token with RecDecParser and checks what each pop returns. A failed
 * number pop must leave its token in place for the next pop.
 */
package com.velvevik.acl.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecDecParserTest {

	// A failed number parse must give the token back, also when the token is longer than the
	// parser's read-back buffer (16 chars here).
	@Test
	void backtracksOverLongTokens(@TempDir Path dir) throws Exception {
		String longToken = "x".repeat(100);
		File f = dir.resolve("in.txt").toFile();
		Files.writeString(f.toPath(), "alpha \"two words\" 42 3.5 notanumber " + longToken + " 7\n",
				StandardCharsets.US_ASCII);

		// The read-back buffer is 16 characters, far shorter than the 100-character token that
		// follows.
		RecDecParser p = new RecDecParser(16);
		assertTrue(p.setInFile(f.getPath()));
		assertEquals("alpha", p.popANoSpaceTerminal());
		assertTrue(p.popToken());
		// popToken keeps the quotes around a quoted string.
		assertEquals("\"two words\"", p.getParsedTerminal());
		assertEquals(42L, p.popLong());
		assertEquals(3.5, p.popDouble());
		// The popLong fails here and returns null, and the next pop still returns the full word.
		assertNull(p.popLong());
		assertEquals("notanumber", p.popANoSpaceTerminal());
		// This is the same failure on the 100-character token, which is longer than the buffer.
		assertNull(p.popLong());
		assertEquals(longToken, p.popANoSpaceTerminal());
		assertEquals(7L, p.popLong());
		// At the end of input, this pop returns an empty string.
		assertEquals("", p.popANoSpaceTerminal());
		p.closeFile();
	}
}
