/*
 * Reads a UTF-8 text file line by line into a StringBuffer, appending "\n" after every line. Each
 * line ending, including "\r\n", comes back as "\n", and a final newline is added even when the
 * file lacks one.
 */
package com.quatano.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TextFileReader {

	public static String readFile(String path) throws IOException {
		StringBuffer sb = new StringBuffer();
		readFileInto(sb, path);
		return sb.toString();
	}
	
	public static void readFileInto(StringBuffer sb, String path) throws IOException {
    	InputStream is = new FileInputStream(path);
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF8")));
		String line;
		for (;;) {
			line = reader.readLine();
			if (line == null)
				break;
			sb.append(line);
			sb.append("\n");
		}
		reader.close();
		is.close();
	}
}
