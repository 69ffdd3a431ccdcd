/*
 * Reads small text files that hold settings. readFirstLine is a static helper that returns the
 * first line of any path. loadShowWeb reads system/showweb.txt into the showWeb field, and
 * getShowWeb returns that field. getShowWeb returns null until loadShowWeb has found a readable
 * file with at least one line.
 */
package com.pelvevik.autorunmarket.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ShowWebConfig {
	private static final String TAG = "WebPackageTool";
	
	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private final String showWebPath = "system/showweb.txt";//系统设置文件
	private String showWeb;//显示网页内容
    public static String readFirstLine(String filefullpath)
    {
    	String readed = null;
    	FileReader fp = null;
		BufferedReader br = null;
    	try {
    		AppLog.info(TAG, "will read file:" + filefullpath);
			File file = new File(filefullpath);
			if(!file.exists() || !file.isFile() || !file.canRead())
			{
				return readed;
			}
			
			fp = new FileReader(file);
			br = new BufferedReader(fp);
			String line = br.readLine();
			
			// The break makes this loop run at most once, so only the first line is kept; an empty
			// file gives null.
			while(null != line)
			{
				readed = line;
				AppLog.info(TAG, "read file line:" + line);
				break;
			}
			
			AppLog.info(TAG, "read file end:" + readed);
			fp.close();
	        br.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error(TAG, e);
		}
    	
    	return readed;
    }
    
    
    public String getShowWeb() {
		return showWeb;
	}


	/**
     * 读取显示网页的配置文件
     */
    public void loadShowWeb()
    {
    	try {	
			//读取system/showweb.txt 配置文件
			File file = new File(showWebPath);
			if(!file.exists() || !file.isFile() || !file.canRead())
			{
				return;
			}
			
			FileReader fp = new FileReader(file);
			BufferedReader br = new BufferedReader(fp);
			String line = br.readLine();
			
			// Each line overwrites showWeb, so the last line in the file wins; an empty or missing
			// file leaves the previous value.
			while(null != line)
			{
				this.showWeb = line;
				AppLog.info(TAG, "read show web:" + line);
				line = br.readLine();
			}
			
			AppLog.info(TAG, "read show web:" + this.showWeb);
			fp.close();
	        br.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error(TAG, e);
		}
    }
}
