package com.solrezo.qrscanner.business;

/**
 * Plain data holder for one deal, read from assets/deals.json with Gson and handed to
 * DealDetailActivity as JSON.
 */
public class Deal {
    public String url;
    public String title;
}
