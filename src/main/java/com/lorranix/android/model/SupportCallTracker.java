/*
 * Sends support-call tracking through the inherited SearchApi helpers, either by building a
 * request from fixed action and query pieces or by handing off to trackPropertyCall.
 */
package com.lorranix.android.model;

import android.content.Context;

public class SupportCallTracker extends SearchApi {

    public SupportCallTracker(Context context) {
        super(context);
    }

    public void trackSupportCall(String phoneNumber, String leadBrand, String origin) {
        // The pieces are passed in order, with the session id placed after the jsessionid marker,
        // so callType is always S here.
        postDocument(0,
                "TrackSupportCall.action;jsessionid=",
                sessionId,
                "?phoneNumber=",
                phoneNumber,
                "&callType=S",
                "&origin=",
                origin,
                "&leadBrand=",
                leadBrand);
    }

    public void trackSupportCallDetailed(String memberId, String listingId, String listingSource,
                                         String crmMemberId, String phoneNumber) {
        trackPropertyCall(memberId, listingId, listingSource, phoneNumber, crmMemberId);
    }
}
