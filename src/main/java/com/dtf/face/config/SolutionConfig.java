/*
 * Holds only the guide page settings, in a public navi field.
 */
package com.dtf.face.config;

public class SolutionConfig {
   public NavigatePage navi;
}
