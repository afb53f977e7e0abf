/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.transfer;

/** How transfers run: slice size of uploads (progress steps here), copy division, simple upload, CRC64. */
public class TransferConfig {
    final long sliceSizeForUpload;
    final long divisionForCopy;
    /**
     * forceSimpleUpload, verifyCRC64 and divisionForCopy are stored but never read here, whereas
     * in the SDK verifyCRC64 checks the uploaded object's CRC64 and forceSimpleUpload keeps the
     * upload to a single PUT.
     */
    final boolean forceSimpleUpload;
    final boolean verifyCRC64;

    private TransferConfig(Builder b) {
        sliceSizeForUpload = b.sliceSizeForUpload;
        divisionForCopy = b.divisionForCopy;
        forceSimpleUpload = b.forceSimpleUpload;
        verifyCRC64 = b.verifyCRC64;
    }

    public static class Builder {
        private long sliceSizeForUpload = 1024 * 1024;
        private long divisionForCopy = 5L * 1024 * 1024;
        private boolean forceSimpleUpload;
        private boolean verifyCRC64;

        public Builder setSliceSizeForUpload(long size) {
            sliceSizeForUpload = size;
            return this;
        }

        public Builder setDividsionForCopy(long size) {
            divisionForCopy = size;
            return this;
        }

        public Builder setForceSimpleUpload(boolean force) {
            forceSimpleUpload = force;
            return this;
        }

        public Builder setVerifyCRC64(boolean verify) {
            verifyCRC64 = verify;
            return this;
        }

        public TransferConfig build() {
            return new TransferConfig(this);
        }
    }
}
