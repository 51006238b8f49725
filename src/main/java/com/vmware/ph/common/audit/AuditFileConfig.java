package com.vmware.ph.common.audit;

/**
 * Where the audit file is written and how it is rotated.
 */
public class AuditFileConfig {

   private final String filePath;
   private final boolean rotationEnabled;
   private final long sizeLimitInBytes;
   private final int historyCount;

   /**
    * @param filePath the audit file
    * @param rotationEnabled whether a full file is moved aside; without rotation the file grows
    * @param sizeLimitInBytes the size a file may reach before it is rotated
    * @param historyCount how many rotated files are kept
    */
   public AuditFileConfig(String filePath, boolean rotationEnabled, long sizeLimitInBytes, int historyCount) {
      this.filePath = filePath;
      this.rotationEnabled = rotationEnabled;
      this.sizeLimitInBytes = sizeLimitInBytes;
      this.historyCount = historyCount;
   }

   public String getFilePath() {
      return filePath;
   }

   public boolean isRotationEnabled() {
      return rotationEnabled;
   }

   public long getSizeLimitInBytes() {
      return sizeLimitInBytes;
   }

   public int getHistoryCount() {
      return historyCount;
   }
}
