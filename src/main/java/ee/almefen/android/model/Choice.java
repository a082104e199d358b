/*
 * Stores one answer option of a Question, which keeps these in an array, with its vote count and
 * numeric summary figures such as bounds, average, deviation and interquartile limits. Nothing
 * here computes those figures: each field is only written by its setter and read back by its
 * getter. Until a setter runs, a number reads as -1 and text reads as null.
 */
package ee.almefen.android.model;

public class Choice {

	private String choice = null;
	/**
	 * Kept as a float while setVotes takes an int, so the int is widened on assignment:
	 * setVotes(7) makes getVotes() return 7.0f.
	 */
	private float votes = -1;
	private float min = -1;
	private float max = -1;
	private String unit = null;
	private String scale = null;
	private String accuracy = null;
	private float average = -1;
	private float pre_sd = -1;
	private float std_dev = -1;
	private float iqr_min = -1;
	private float iqr_max = -1;
	
	public String getChoice() {
		return choice;
	}
	public void setChoice(String choice) {
		this.choice = choice;
	}
	public float getVotes() {
		return votes;
	}
	public void setVotes(int votes) {
		this.votes = votes;
	}
	public float getMin() {
		return min;
	}
	public void setMin(float min) {
		this.min = min;
	}
	public float getMax() {
		return max;
	}
	public void setMax(float max) {
		this.max = max;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getScale() {
		return scale;
	}
	public void setScale(String scale) {
		this.scale = scale;
	}
	public String getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	public float getAverage() {
		return average;
	}
	public void setAverage(float average) {
		this.average = average;
	}
	public float getPre_sd() {
		return pre_sd;
	}
	public void setPre_sd(float pre_sd) {
		this.pre_sd = pre_sd;
	}
	public float getStd_dev() {
		return std_dev;
	}
	public void setStd_dev(float std_dev) {
		this.std_dev = std_dev;
	}
	public float getIqr_min() {
		return iqr_min;
	}
	public void setIqr_min(float iqr_min) {
		this.iqr_min = iqr_min;
	}
	public float getIqr_max() {
		return iqr_max;
	}
	public void setIqr_max(float iqr_max) {
		this.iqr_max = iqr_max;
	}
}
