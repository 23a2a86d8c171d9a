package com.zalnoro.lawyer.host;

import com.zalnoro.lawyer.appapi.AppApiServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs ZalnoroApplication and MainActivity in Robolectric, then, acting as the web page,
 * makes the AndroidSettings calls listed in the file named by -Dcalls (one a line: the method's
 * name, then its arguments separated by spaces) and prints each return value and each script the
 * app evaluates in the page. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void run() throws Exception {
    Page page = Page.open();
    print(page.events());
    CellularHost cellular = new CellularHost(System.getProperty("calls"));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      List<String> words = new ArrayList<>(List.of(line.split("\\s+")));
      String name = words.remove(0);
      if (name.equals("openCourtLogin")) AppApiServer.start();
      Object result;
      try {
        result = page.call(name, words.toArray());
      } catch (Exception error) {
        Throwable cause = error.getCause() == null ? error : error.getCause();
        result = cause.getClass().getSimpleName() + ": " + cause.getMessage();
      }
      cellular.settle(page, result);
      System.out.println("> " + line);
      System.out.println("< " + result);
      print(page.events());
    }
  }

  private static void print(List<String> events) {
    for (String event : events) System.out.println("event: " + event);
  }
}
