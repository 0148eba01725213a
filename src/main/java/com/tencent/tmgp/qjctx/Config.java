/*
 * Parses INI-style text into named sections of key/value pairs, which GetValue then looks up.
 * Parse reads line by line. A "[name]" line closes the section being filled and opens a new one.
 * Any other line is split at '=' into the open section. A section is stored only when the next
 * header arrives or the input ends.
 */
package com.tencent.tmgp.qjctx;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.TreeMap;

public class Config {

	
	/**
	 * Maps each section name to its key/value map, both kept sorted. A repeated key overwrites the
	 * earlier value, and a repeated section name replaces the whole earlier section.
	 */
	private TreeMap<String,TreeMap<String,String>> mDatas;
	public Config() {
		mDatas = new TreeMap<String, TreeMap<String,String>>();
	}
	
	/**
	 * 解析配置文件
	 * @param data 配置文件内容
	 */
	public void Parse(String data) {
	
		BufferedReader in = new BufferedReader(new StringReader(data));
		String line;
		String sec = null;
		TreeMap<String, String> secDatas = null;
		try {
		
			// Lines are trimmed, so a header indented with spaces still starts with '['.
			line = in.readLine().trim();
			boolean bSec;
			while (line != null) {				
				bSec = line.startsWith("[");
				if (bSec) {
					if (sec != null && secDatas != null) {
						mDatas.put(sec,secDatas);
					}
					secDatas = null;
					
				    // A header with no ']' gives null, so the lines after it are dropped until the
				    // next valid header.
				    sec = parseSecName(line); 
				    if (sec != null) {
				    	secDatas = new TreeMap<String, String>();
				    }

				} else {
					if (secDatas != null){
						parseSecContent(line,secDatas);
					}
				}
				line = in.readLine().trim();
			}			
		} catch (Exception e) {
			// Any exception lands here, including the one raised once readLine returns null at end
			// of input, so the section still being filled is stored before returning.
			if (sec != null  && secDatas != null) {
				mDatas.put(sec,secDatas);
			}
			return;
		}
		if (sec != null  && secDatas != null) {
			mDatas.put(sec,secDatas);
		}
	}
	
	/**
	 * 获取配置名称
	 */
	private String parseSecName(String line) {
		String name = null;
		int startPos = line.indexOf('[', 0);
		if (startPos != -1) {
			 int endPos = line.indexOf(']', startPos);
			 if (endPos != -1) {
				 name = line.substring(startPos + 1, endPos).trim();
			 }
		}
		return name;
	}
	
	/**
	 * 获取一个配置的内容
	 * @param line
	 * @param keyDatas
	 */
	private void parseSecContent(String line, TreeMap<String, String> keyDatas) {
		 // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a line with no '='
		 // is skipped.
		 int pos = line.indexOf('=');
		 if (pos != -1) {
			 String key = line.substring(0,pos).trim();
			 String val = line.substring(pos+1).trim();
			 keyDatas.put(key, val);
		 }
		
	}
	
	/**
	 * 获取配置的值
	 * @param sec 配置名称
	 * @param key 健名
	 */
	String GetValue(String sec, String key) {
		// A missing section and a missing key both give null.
		TreeMap<String, String> sectionDatas = mDatas.get(sec);
		if (sectionDatas == null) {
			return null;
		}
		return sectionDatas.get(key);
	}
	

}
