package com.tf.webtop.launcher;

/**
 * Update event listener
 */
interface UpdateListener {

  /**
   * Status message with its argument
   */
  public void onStatus(String key, String value);

  /**
   * Total to be downloaded
   */
  public void onTotal(int number);

  /**
   * Start a file
   */
  public void onFileStart(String name, int size);

  /**
   * Progress in a file
   */
  public void onProgress(String name, int number);

  /**
   * End a file
   */
  public void onFileEnd(String name, int size);

  /**
   * All files finished
   */
  public void onComplete();

  /**
   * Download was cancelled.
   */
  public boolean onCancelled();

  /**
   * Update error.
   */
  public void onError(String message);

  /**
   * Update phase
   */
  public void onPhase(String name);
}
