package cn.bridera.private_album.util;

import java.util.ArrayList;

/**
 * 常量与公用数据结构
 */
public class Constant {

	/**
	 * 图片（视频）文件夹
	 */
	public static class ImageFolder {
		/** 文件夹路径 */
		public String path;
		/** 文件数 */
		public int pisNum;
		/** 文件路径 */
		public ArrayList<String> filePathes = new ArrayList<String>();
	}
}
