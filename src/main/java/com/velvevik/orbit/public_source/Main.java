package com.velvevik.orbit.public_source;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

/**
 *
 * Opens the public source API documentation.
 * 
 */

public class Main
{
  /**
   * Displays the public source package summary from the install directory in a browser.
   *
   * @param args Command line arguments (unused).
   */
  
  public static void main(String args[])
  {
    // The page is resolved under the install directory, not the working directory.
    File f = new File(OrbitIO.getInstallDir(),
        "docs/api/com/velvevik/orbit/public_source/package-summary.html");
    ABrowserControl.displayFile(f);
  }
}
