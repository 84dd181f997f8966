/*
 * Extracts the archive at sourcePath into destinationPath using an EGTZipUtil that reports through
 * a native listener; exceptions are printed and not rethrown.
 */
package org.egret.egretframeworknative;

final class UnzipRunnable implements Runnable {

  final String sourcePath;
  final String destinationPath;

  UnzipRunnable(String path, String dest) {
    this.sourcePath = path;
    this.destinationPath = dest;
  }

  @Override
  public void run() {
    EGTZipUtil zip = new EGTZipUtil();
    zip.setListener(new EGTZipUtil.NativeUnzipListener());

    try {
      zip.unzip(sourcePath, destinationPath);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
