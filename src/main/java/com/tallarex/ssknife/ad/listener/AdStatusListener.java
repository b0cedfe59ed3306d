package com.tallarex.ssknife.ad.listener;

/**
 * Receives an ad slot's statuses: 0 to 5 no ad, 10 shown, 11 clicked, 12 skip finished, 13 closed,
 * 14 a download started.
 */
public interface AdStatusListener {
    void onAdStatus(int status, Boolean isBanner);
}
