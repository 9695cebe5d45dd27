/*
 * Implements TransferCallback with all seven overridden hooks empty, so the packing, uploading,
 * ticket and downloading stages pass without any notice.
 */
package com.yh.scofd.agent.callback;

import com.yh.scofd.agent.TransferCallback;

public class EmptyTransferCallback implements TransferCallback {

    @Override
    public void onPackStart() {

    }

    @Override
    public void onPackEnd() {

    }

    @Override
    public void onUploadStart() {

    }

    @Override
    public void onUploadEnd() {

    }

    /**
     * The ticket passed in is dropped and not stored.
     */
    @Override
    public void onTicket(String ticket) {

    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloadEnd() {

    }
}
