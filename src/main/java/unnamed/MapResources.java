/*
 * Constant tables of resource names: pakFiles holds one pak file name per index, and mapNames
 * holds one map name per index. The trailing comments on each row give the index range of that
 * row. The arrays differ in length, 47 entries against 42, so an index that is valid for pakFiles
 * can fall outside mapNames.
 */
package unnamed;

public interface MapResources {
	/**
	 * Indices 0 to 41 use four distinct file names, and most entries repeat one of them; the last
	 * five entries are empty strings.
	 */
	public static final String[] pakFiles = new String[] {"CaoDi.pak", "DiMian.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak",   // 0-9
		"shandong.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak",   // 10-19
		"CaoDi.pak", "yihuagongwai.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "CaoDi.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", // 20-29
		"yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", "yihuagongwai.pak", // 30-39
		"yihuagongwai.pak", "yihuagongwai.pak", "",     "",     "",     "",     ""                                                                                                  // 40-46
	};
		
	public static final String[] mapNames = new String[] {"iangfeng_yaoyue","Map0_0","Map1_1","Map1_2","Map1_3","Map1_4","Map1_5",    // 0-6
		"Map1_6","Map1_7","Map1_8","boss_wuya9","Map1_10","Map1_11","Map1_12","Map1_13","Map1_14",               // 7-15
		"Map1_15","Map1_16","Map1_17","Map1_18","Map1_19","boss_biehe20","Map1_21","Map1_22","Map1_23","Map1_24","Map1_25",    // 16-26
		"Map2_0","Map2_1","Map2_2","boss_yaoyue3","Map2_4","Map2_5","Map2_6","Map2_7","Map2_8","Map2_9",// 27-36
		"Map2_10","Map2_11","Map2_12","Map2_13","boss_wuque14"                                 // 37-41
	};
}
