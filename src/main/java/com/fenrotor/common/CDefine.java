package com.fenrotor.common;

/**
 * Process-name parts that MainActivity.requestCheckApp looks for among the running processes:
 * the packages of well-known game cheat and memory-editor tools.
 */
public class CDefine {
	public static String[] app_list = new String[]{ "catch_.me_.if_.you_.can_", "com.cih.game_cih", "org.sbtools.gamehack",
													"com.xmodgame", "org.cheatengine.cegui" };
}
