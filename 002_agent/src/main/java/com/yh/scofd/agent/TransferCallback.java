/*
 * Hooks reporting progress of packing, uploading, ticket receipt and downloading for a conversion.
 */
package com.yh.scofd.agent;

public interface TransferCallback {
    void onPackStart();
    void onPackEnd();
    void onUploadStart();
    void onUploadEnd();
    void onTicket(String ticket);
    void onDownloadStart();
    void onDownloadEnd();
}
