/*
 * Holds a game app's identity and version strings as a plain mutable bean: each private field is
 * set and read only through its own setter and getter, with no checks or defaults, so any field
 * never set stays null.
 */
package com.valrovan.official.vo;

/**
 * 游戏APP信息
 * 
 */
public class AppInfo {
    private String appId;
    private String appSeceret;
    private String adVer;
    private String packageVer;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppSeceret(String appSeceret) {
        this.appSeceret = appSeceret;
    }

    public String getAppSeceret() {
        return appSeceret;
    }

    public String getAdVer() {
        return adVer;
    }

    public void setAdVer(String adVer) {
        this.adVer = adVer;
    }

	public String getPackageVer() {
		return packageVer;
	}

	public void setPackageVer(String packageVer) {
		this.packageVer = packageVer;
	}

	
	
}
