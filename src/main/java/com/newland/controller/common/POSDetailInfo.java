package com.newland.controller.common;

/** The reader's own description, as getPosDetailInfo reports it. */
public class POSDetailInfo {

	private String appVer;
	private String bootVersion;
	private String cSN;
	private String customSN;
	private boolean factoryModel;
	private String firmwareVer;
	private String kSN;
	private String pID;
	private String pIDNums;
	private String sN;
	private boolean supportAudio;
	private boolean supportBlueTooth;
	private boolean supportICCard;
	private boolean supportLCD;
	private boolean supportMagCard;
	private boolean supportOffLine;
	private boolean supportPrint;
	private boolean supportQuickPass;
	private String udid;
	private String vID;

	public String getAppVer() {
		return appVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public String getBootVersion() {
		return bootVersion;
	}

	public void setBootVersion(String bootVersion) {
		this.bootVersion = bootVersion;
	}

	public String getCSN() {
		return cSN;
	}

	public void setCSN(String cSN) {
		this.cSN = cSN;
	}

	public String getCustomSN() {
		return customSN;
	}

	public void setCustomSN(String customSN) {
		this.customSN = customSN;
	}

	public boolean isFactoryModel() {
		return factoryModel;
	}

	public void setFactoryModel(boolean factoryModel) {
		this.factoryModel = factoryModel;
	}

	public String getFirmwareVer() {
		return firmwareVer;
	}

	public void setFirmwareVer(String firmwareVer) {
		this.firmwareVer = firmwareVer;
	}

	public String getKSN() {
		return kSN;
	}

	public void setKSN(String kSN) {
		this.kSN = kSN;
	}

	public String getPID() {
		return pID;
	}

	public void setPID(String pID) {
		this.pID = pID;
	}

	public String getPIDNums() {
		return pIDNums;
	}

	public void setPIDNums(String pIDNums) {
		this.pIDNums = pIDNums;
	}

	public String getSN() {
		return sN;
	}

	public void setSN(String sN) {
		this.sN = sN;
	}

	public boolean isSupportAudio() {
		return supportAudio;
	}

	public void setSupportAudio(boolean supportAudio) {
		this.supportAudio = supportAudio;
	}

	public boolean isSupportBlueTooth() {
		return supportBlueTooth;
	}

	public void setSupportBlueTooth(boolean supportBlueTooth) {
		this.supportBlueTooth = supportBlueTooth;
	}

	public boolean isSupportICCard() {
		return supportICCard;
	}

	public void setSupportICCard(boolean supportICCard) {
		this.supportICCard = supportICCard;
	}

	public boolean isSupportLCD() {
		return supportLCD;
	}

	public void setSupportLCD(boolean supportLCD) {
		this.supportLCD = supportLCD;
	}

	public boolean isSupportMagCard() {
		return supportMagCard;
	}

	public void setSupportMagCard(boolean supportMagCard) {
		this.supportMagCard = supportMagCard;
	}

	public boolean isSupportOffLine() {
		return supportOffLine;
	}

	public void setSupportOffLine(boolean supportOffLine) {
		this.supportOffLine = supportOffLine;
	}

	public boolean isSupportPrint() {
		return supportPrint;
	}

	public void setSupportPrint(boolean supportPrint) {
		this.supportPrint = supportPrint;
	}

	public boolean isSupportQuickPass() {
		return supportQuickPass;
	}

	public void setSupportQuickPass(boolean supportQuickPass) {
		this.supportQuickPass = supportQuickPass;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getVID() {
		return vID;
	}

	public void setVID(String vID) {
		this.vID = vID;
	}
}
