/*
 * Holds five int counts (all, web, mobile, mweb and widget), each read back as -1 until set.
 * Nothing here ties all to the other four.
 */
package ee.almefen.android.model;

public class Sessions {
	private int all = -1;
	private int web = -1;
	private int mobile = -1;;
	private int mweb = -1;;
	private int widget = -1;
	
	public int getAll() {
		return all;
	}
	public void setAll(int all) {
		this.all = all;
	}
	public int getWeb() {
		return web;
	}
	public void setWeb(int web) {
		this.web = web;
	}
	public int getMobile() {
		return mobile;
	}
	public void setMobile(int mobile) {
		this.mobile = mobile;
	}
	public int getMweb() {
		return mweb;
	}
	public void setMweb(int mweb) {
		this.mweb = mweb;
	}
	public int getWidget() {
		return widget;
	}
	public void setWidget(int widget) {
		this.widget = widget;
	}
}
