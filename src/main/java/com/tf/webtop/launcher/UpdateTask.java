/*
 * Checks a remote server for files newer than a local manifest lists, downloads them on a worker
 * thread and installs them under Updater.home. checkForUpdates must run first: it loads the local
 * manifest, asks serverUrl for a download host, fetches and filters the remote manifest and keeps
 * the difference in updates, setting started only when that difference is non-empty. start then
 * runs run on a new thread, which downloads each key into Updater.updateDirectory and reports
 * through the listener. Finally saveLocalList moves the files into place and writes the remote
 * manifest as the new local one. cancel sets a volatile flag that the worker polls between files
 * and between read chunks.
 */
package com.tf.webtop.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Asynchronously download updates from remote server. Worker thread.
 */
class UpdateTask implements Runnable {

  /**
   * Manifest read from disk by loadLocalList; the baseline that the remote manifest is compared
   * with.
   */
  FileManifest localList;

  /**
   * Manifest fetched from the download host; after a run it is saved as the new local manifest,
   * minus keys the host did not have.
   */
  FileManifest remoteList;

  String serverUrl;

  /**
   * Address returned by the server at serverUrl; every later POST, for the manifest, the inclusion
   * list and each file, goes to it.
   */
  String downloadHost;

  /**
   * Size of the read and write buffers in downloadFile and unzip; must be positive.
   */
  int bufferSize;

  /**
   * Set by checkForUpdates when there is something to download and cleared by cancel; start
   * launches a thread only while it is true.
   */
  boolean started;

  Thread worker;

  UpdateListener listener;

  String clientId;

  FileManifest updates;

  /**
   * Written by cancel on the caller's thread and read by the worker, hence volatile.
   */
  volatile boolean cancelled;

  /**
   * Static, so the last value set is shared by every instance and by the static
   * openHttpConnection.
   */
  static ClassLoader classLoader;

  public UpdateTask() {
  }

  public void setServerUrl(String url) {
    this.serverUrl = url;
  }

  public void setBufferSize(int size) {
    bufferSize = size;
  }

  public void setListener(UpdateListener listener) {
    this.listener = listener;
  }

  void setClientId(String id) {
    this.clientId = id;
  }

  /**
   * Class loader used to find the connection wrapper class when connecting to the update server.
   */
  void setClassLoader(ClassLoader cl) {
    classLoader = cl;
  }

  public void cancel() {
    cancelled = true;
    // Clearing started means a later start does nothing until checkForUpdates finds updates again.
    started = false;
  }

  public void start() {
    // Resets an earlier cancel so a restarted worker does not stop at once.
    cancelled = false;
    if (started) {
      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * Fetch manifest files and compute diff
   * 
   * @return true if updates are available
   * @throws IOException
   */
  public boolean checkForUpdates() throws IOException {
    // A missing local manifest yields an empty one, so every remote entry can come out as an
    // update.
    localList = loadLocalList();
    boolean connected = checkServer();
    if (connected) {
      remoteList = fetchRemoteList();
      // run downloads exactly the keys of this difference.
      updates = localList.diff(remoteList);
      if (updates != null && updates.size() > 0) {
        started = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Open an HTTP connection.
   * 
   * @param url
   *          The url to connect to.
   * @return An HTTPUrlConnection. This will either be the URL's HTTP connection or the original
   *         connection taken from the wrapper connection.
   * @throws IOException
   *           If any IO error.
   */
  private static HttpURLConnection openHttpConnection(URL url) throws IOException {
    HttpURLConnection conn = null;
    try {
      URLConnection c = url.openConnection();
      // Some URL handlers return a connection that is not an HttpURLConnection; for those,
      // com.tf.common.net.HttpURLConnection is loaded and its getOriginalConnection is invoked
      // reflectively on the returned connection to reach the underlying one.
      if (c instanceof HttpURLConnection) {
        conn = (HttpURLConnection) c;
      }
      else {
        ClassLoader cl = null;
        if (classLoader != null) {
          cl = classLoader;
        }
        else {
          // Falls back to the calling thread's context class loader when setClassLoader was never
          // called.
          cl = Thread.currentThread().getContextClassLoader();
        }
        Class clazz = cl.loadClass("com.tf.common.net.HttpURLConnection");
        Method m = clazz.getDeclaredMethod("getOriginalConnection", (Class[]) null);
        conn = (HttpURLConnection) m.invoke(c, (Object[]) null);
      }
    }
    catch (Exception e) {
      // Any failure, reflection errors included, is reported as an IOException carrying only the
      // original message.
      throw new IOException(e.getMessage());
    }

    return conn;
  }

  /*
   * Read {platform}.properties locally.
   */
  private FileManifest loadLocalList() throws IOException {
    BufferedInputStream stream = null;
    FileManifest result = new FileManifest();
    try {
      // The manifest lives at home/updatePropertiesPath_platformName, the same path saveLocalList
      // writes to.
      File f = new File(Updater.home, Updater.updatePropertiesPath + "_"
          + Updater.platformName);
      if (f.exists()) {
        stream = new BufferedInputStream(new FileInputStream(f));
        result.load(stream);
      }

    }

    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception ignored) {

      }
    }

    return result;
  }

  private String getAuthPrefix() {
    return "RjlERUYtS0ZaRlEtTEZGRUstVEtRRkYtNlRaVEY=";
  }

  /**
   * Check the server. Read the address of the download server from the specified URL.
   * 
   * @return true if connected, false otherwise.
   * @throws IOException If any exception.
   */
  private boolean checkServer() throws IOException {
    // Non-retail editions replace any client id with the fixed prefix plus locale and platform;
    // retail editions keep an id set by setClientId and otherwise use guest, e.g. guest:en_US:
    // followed by the platform name.
    if (!Updater.isRetailEdition()) {
      clientId = getAuthPrefix() + ":" + Locale.getDefault().toString() + ":"
          + Updater.platformName;
    }
    else if (clientId == null) {
      clientId = "guest" + ":" + Locale.getDefault().toString() + ":" + Updater.platformName;
    }

    if (serverUrl != null) {
      InputStream is = null;
      HttpURLConnection conn = null;
      try {
        // The client id is the POST body, and the response body is read as the download host
        // address.
        conn = openPostConnection(serverUrl);
        is = sendRequest(conn, clientId);

        // get a URL from HTTP stream
        byte[] downloadUrl = new byte[128];
        int downloadUrlLen = 0;
        int len = 0;
        // Reads until end of stream or until the 128-byte buffer is full, so a longer reply is cut
        // to its first 128 bytes.
        while ((len = is.read(downloadUrl, downloadUrlLen, downloadUrl.length - downloadUrlLen)) != -1) {
          downloadUrlLen += len;
          if (downloadUrlLen > downloadUrl.length) {
            return false;
          }
          if (downloadUrlLen == downloadUrl.length) {
            break;
          }
        }
        // Bytes are decoded with the platform default charset.
        downloadHost = new String(downloadUrl, 0, downloadUrlLen);
        System.out.println("download From: " + downloadHost);
        
        // The status is checked only after the body has been read; any code other than 200 counts
        // as not connected, even though downloadHost is already set.
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
          return true;
        }
        return false;
      } // try
      finally {
        if (is != null)
          try {
            is.close();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        if (conn != null)
          try {
            conn.disconnect();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }
    } // if
    
    System.out.println("[Updater] - after function.");
    
    // A null serverUrl counts as not connected, so checkForUpdates reports no updates.
    return false;
  }

  /**
   * Unzip the package
   */
  private void unzip(File file) throws IOException {
    JarFile jarFile = new JarFile(file);
    // Entries are extracted relative to the archive's own directory.
    File baseDir = file.getAbsoluteFile().getParentFile();
    try {
      for (Enumeration e = jarFile.entries(); e.hasMoreElements();) {
        JarEntry entry = (JarEntry) e.nextElement();
        // Entries whose names resolve outside that directory, such as ../x, are skipped.
        if (!isInside(baseDir, new File(file.getParent(), entry.getName()))) {
          continue;
        }
        if (entry.isDirectory()) {
          File dir = new File(file.getParent(), entry.getName());
          if (!dir.exists()) {
            if (listener != null) {
              listener.onStatus("Mkdir:", entry.getName());
            }
            dir.mkdirs();
          }
        }
        else {
          File dst = new File(file.getParent(), entry.getName());
          if (listener != null) {
            listener.onStatus("Unzip:", entry.getName());
          }
          // Parent directories are created on demand, since a jar need not list directory entries
          // before the files inside them.
          if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
          }
          BufferedOutputStream out = null;
          BufferedInputStream in = null;
          try {
            in = new BufferedInputStream(jarFile.getInputStream(entry));
            int count = -1;
            byte[] data = new byte[bufferSize];
            out = new BufferedOutputStream(new FileOutputStream(dst), bufferSize);
            while ((count = in.read(data, 0, bufferSize)) != -1) {
              out.write(data, 0, count);
            }
            out.flush();
          }
          finally {
            if (out != null) {
              try {
                out.close();
              }
              catch (Exception ignored) {
              }
            }

            if (in != null) {
              try {
                in.close();
              }
              catch (Exception ignored) {
              }
            }
          }
        }
      }
    }
    finally {
      // Closing the jar in finally releases it even when an entry fails, so installFile can then
      // delete it.
      jarFile.close();
    }
  }

  /**
   * Whether the given file lies within the given base directory.
   */
  private static boolean isInside(File base, File f) throws IOException {
    // Canonical paths resolve .. and symbolic links before comparing.
    String basePath = base.getCanonicalPath();
    String path = f.getCanonicalPath();
    // The separator suffix stops a sibling that shares a prefix from passing: with base /a/b,
    // /a/bc fails while /a/b/c passes.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(prefix);
  }

  /**
   * Open a HTTP POST connection.
   * 
   * @param url
   *          Target URL.
   * @return HTTP connection.
   */
  private static HttpURLConnection openPostConnection(String url) throws IOException {
    HttpURLConnection conn = openHttpConnection(new URL(url));
    // Output must be enabled before connect so sendRequest can write a body.
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    return conn;
  }

  /**
   * POST a string.
   * 
   * @param conn
   *          Open HTTP connection.
   * @param request
   *          The string to POST
   * @return Response content stream.
   */
  private static InputStream sendRequest(HttpURLConnection conn, String request)
      throws IOException {
    conn.connect();
    OutputStream os = conn.getOutputStream();
    // The request string is sent as platform-default bytes.
    os.write(request.getBytes());
    os.flush();
    // getInputStream waits for the response; run relies on a FileNotFoundException from here to
    // skip files the host lacks.
    return new BufferedInputStream(conn.getInputStream());
  }

  /**
   * Fetch {platform}.properties remotely.
   */
  private FileManifest fetchRemoteList() throws IOException {
    InputStream stream = null;
    HttpURLConnection conn = null;
    try {
      conn = openPostConnection(downloadHost);
      // The remote manifest is requested by the same relative name as the local one.
      String path = Updater.updatePropertiesPath + '_' + Updater.platformName;
      stream = sendRequest(conn, path);
      FileManifest result = new FileManifest();
      result.load(stream);
      // Filtering happens before diff, so excluded entries are neither downloaded nor saved.
      filterExcluded(result);

      return result;
    }
    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception ignored) {
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Filter using tfo.txp fetched from server.
   */
  private void filterExcluded(FileManifest result) {
    HttpURLConnection conn = null;
    Properties inclusions = new Properties();
    InputStream stream = null;
    try {
      conn = openPostConnection(downloadHost);
      // The inclusion list is a properties file at packageFolder/tfo.txp on the download host.
      String path = Updater.packageFolder + "/" + "tfo" + ".txp";
      stream = sendRequest(conn, path);
      inclusions.load(stream);
    }
    catch (IOException e) {
      // A failed fetch is only logged; the categories then read from an empty property set.
      e.printStackTrace();
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException e) {
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
    }

    Set<String> included = new HashSet<String>();
    Set<String> excluded = new HashSet<String>();

    // Each category adds its files, prefixed with packageFolder/, to the included or the excluded
    // set according to isIncluded.
    FileCategory[] categories = FileCategory.values();
    for (int i = 0; i < categories.length; i++) {
      String[] files = categories[i].getFiles(inclusions);
      if (categories[i].isIncluded()) {
        addPaths(included, files);
      }
      else {
        addPaths(excluded, files);
      }
    }

    Enumeration names = result.keys();
    List<String> remove = new ArrayList<String>();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      // An entry is dropped only when it is excluded and not also included, so a name in both sets
      // stays.
      if (!included.contains(name)) {
        if (excluded.contains(name)) {
          remove.add(name);
        }
      }
    }
    // Removal is deferred to this list so the manifest is not changed while its keys are
    // enumerated.
    for (Iterator<String> i = remove.iterator(); i.hasNext();) {
      result.remove(i.next());
    }
  }

  private static void addPaths(Set<String> included, String[] files) {
    for (int i = 0; i < files.length; i++) {
      // The prefix makes these names match manifest keys of the form packageFolder/name.
      included.add(Updater.packageFolder + '/' + files[i]);
    }
  }

  /**
   * Download a single file. This method is invoked once per file.
   */
  private void downloadFile(String key) throws IOException {
    InputStream is = null;
    OutputStream os = null;
    HttpURLConnection conn = null;
    File file = new File(Updater.updateDirectory, key);
    try {
      // A key resolving outside the update directory, e.g. ../x, stops the whole run through
      // SecurityException, which run reports as onError(null).
      if (!isInside(new File(Updater.updateDirectory).getAbsoluteFile(), file)) {
        throw new SecurityException(key);
      }
      if (!file.getParentFile().exists()) {
        file.getParentFile().mkdirs();
      }
      byte[] buffer = new byte[bufferSize];
      // The key is POSTed to the download host, and the response body is the file content.
      conn = openPostConnection(downloadHost);
      is = sendRequest(conn, key);

      try {
        os = new BufferedOutputStream(new FileOutputStream(file));
      }
      catch (IOException ioe) {
        // Failure to create the file also becomes a SecurityException, so the run stops with an
        // error.
        throw new SecurityException(key);
      }
      int num;
      while ((num = is.read(buffer)) != -1) {
        os.write(buffer, 0, num);
        if (listener != null) {
          // num is the size of this chunk, not a running total.
          listener.onProgress(key, num);
        }
        if (cancelled) {
          // Returning mid-file leaves a partial file in the update directory; the finally still
          // closes the streams and the connection.
          return;
        }
      }
    }
    finally {

      if (is != null) {
        try {
          is.close();
        }
        catch (Exception ignored) {

        }
      }

      if (os != null) {
        try {
          os.close();
        }
        catch (Exception ignored) {

        }
      }

      if (conn != null) {
        conn.disconnect();
      }

    }
  }

  /**
   * Main task of worker thread.
   */
  public void run() {
    if (listener != null) {
      // The listener receives the total field of the difference manifest.
      listener.onTotal(updates.total);
    }
    try {
      boolean first = true;
      String key = null;
      String value = null;
      if (updates != null && updates.size() > 0) {
        // A cancel during the last file still ends here, not in the install below.
        for (Enumeration keys = updates.keys(); keys.hasMoreElements() || cancelled;) {
          if (cancelled) {
            if (listener != null) {
              listener.onCancelled();
            }
            return;
          }
          // load the next key in the manifest file
          if (first) {
            key = (String) keys.nextElement();
            // Manifest values hold the file size before the first comma, so "2048,x" gives 2048
            // below; a value with no comma makes the parse throw and the run ends through onError.
            value = updates.getProperty(key);
          }
          else {
            // flag to load the next key at the start of the next iteration
            first = true;
          }
          // fetch size from file descriptor
          int size = Integer.parseInt(value.substring(0, value.indexOf(",")));
          if (listener != null) {
            listener.onFileStart(key, size);
          }
          // download file and install
          try {
            System.out.println("download: " + key);
            downloadFile(key);
          }
          catch (FileNotFoundException e) {
            // A file the host does not have is dropped from remoteList, so the saved manifest will
            // not list it, and the loop moves on.
            remoteList.remove(key);
          }
          // A file cut short by cancel gets no onFileEnd; the next iteration reports onCancelled
          // instead.
          if (!cancelled && listener != null) {
            listener.onFileEnd(key, size);
          }
        }
      }
      // Installation runs only after every key was tried; a cancel returns before this, leaving
      // downloaded files in the update directory.
      saveLocalList();
    }
    catch (SecurityException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onError(null);
      }
      return;
    }
    catch (Exception e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onError(e.getMessage());
      }
      return;
    }

    // Reached only when downloading and installing both finished without an exception.
    if (listener != null) {
      listener.onComplete();
    }
  }

  private void installFile(String dest, File file) throws IOException {
    // Directories are walked recursively; a directory d under dest installs its contents into
    // dest/d.
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (int i = 0, len = files.length; i < len; i++) {
        installFile(dest + "/" + file.getName(), files[i]);
      }
    }
    else {
      String localName = file.getName();
      // The platform suffix is stripped, so with platform name win, app.jar_win installs as
      // app.jar.
      if (localName.endsWith("_" + Updater.platformName)) {
        localName = localName.substring(0, localName.lastIndexOf("_"));
      }
      File newFile = new File(dest, localName);
      if (!newFile.exists()) {
        if (!newFile.getParentFile().exists()) {
          newFile.getParentFile().mkdirs();
        }
      }
      else {
        // An existing file is deleted first so the rename can take its place.
        newFile.delete();
      }

      file.renameTo(newFile);

      // Files ending in .package are archives: they are unpacked beside their new location and
      // then deleted, even when unpacking fails.
      if (localName.endsWith(".package")) {
        try {
          unzip(newFile);
        }
        finally {
          newFile.delete();
        }
      }
    }
  }

  /**
   * Install the downloaded files and save the manifest locally. A package that fails to unpack
   * stops here, before the manifest is saved.
   */
  public void saveLocalList() throws IOException {
    if (listener != null) {
      listener.onPhase("");
    }

    // Every entry in the update directory is installed, not only the keys of this run.
    File[] files = new File(Updater.updateDirectory).listFiles();
    for (int i = 0, len = files.length; i < len; i++) {
      installFile(Updater.home, files[i]);
    }

    File f = new File(Updater.home, Updater.updatePropertiesPath + '_'
        + Updater.platformName);
    BufferedOutputStream stream = null;
    try {
      // Keys come from a clone because remoteList itself is edited inside the loop.
      Enumeration names = ((Properties) remoteList.clone()).keys();
      while (names.hasMoreElements()) {
        String oldName = (String) names.nextElement();
        String name = oldName;
        // Keys get the same platform-suffix stripping as installed files, so the saved names match
        // the files on disk.
        if (oldName.endsWith("_" + Updater.platformName)) {
          name = name.substring(0, oldName.lastIndexOf("_"));
          String value = (String) remoteList.get(oldName);
          remoteList.remove(oldName);
          remoteList.put(name, value);
        }
      }

      stream = new BufferedOutputStream(new FileOutputStream(f));
      remoteList.store(stream, null);
    }
    catch (IOException e) {
      // A failure writing the manifest is only logged, so run still reports completion.
      e.printStackTrace();
    }

    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception ignored) {
      }
    }
  }
}
