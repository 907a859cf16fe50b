package com.nortatro.lib.http;

/** Example: GETs the URL given as the argument and prints what came back. */
public class GetExample {

  /**
   * args[0] is the URL. Redirects are not followed, so a 3xx is printed as it came.
   */
  public static void main(String[] args) {
    Response response = SimpleClient.make().get(args[0]);
    System.out.println(response.responseCode + " " + response.reasonPhrase);
    System.out.println("Content-Type: " + response.contentType);
    response.headers.forEach((name, value) -> System.out.println(name + ": " + value));
    System.out.println();
    System.out.println(response.getBodyString());
  }

}
