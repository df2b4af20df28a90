// Stand-in for the Google Analytics v2 Tracker (an analytics service these machines lack):
// the members MainActivity calls, and nothing is sent anywhere.
package com.google.analytics.tracking.android;

public class Tracker {
	public void setSampleRate(double sampleRate) {
	}

	public void setCampaign(String campaign) {
	}

	public void setReferrer(String referrer) {
	}
}
