/*
 * Builds the fixed FAQ content, in which each FaqGroup is a question title with a single TextItem
 * answer.
 */
package com.a;

import java.util.Arrays;
import java.util.List;

public class FaqRepository {
  public static List<FaqGroup> getFaqGroups() {
    // New group objects are built on every call, in this order: username, password, login through
    // a linked account, phone login, more help. The list from Arrays.asList has a fixed size, so
    // adding or removing groups throws UnsupportedOperationException.
    return Arrays.asList(forgotUsernameGroup(), forgotPasswordGroup(), facebookLoginGroup(), phoneLoginGroup(), needMoreHelpGroup());
  }

  public static FaqGroup forgotUsernameGroup() {
    return new FaqGroup(  "Forgot Instagram username?", forgotUsernameAnswers());
  }

  public static List<TextItem> forgotUsernameAnswers() {
    return Arrays.asList(new TextItem("You can find your username from your profile " +
            "in your Instagram app or you can use your email-id linked to your Instagram account " +
            "instead of username."
    ));
  }
  public static FaqGroup forgotPasswordGroup() {
    return new FaqGroup( "Forgot Instagram Password?", forgotPasswordAnswers());
  }

  public static List<TextItem> forgotPasswordAnswers() {
    // The "\n\n" pairs split the answer into separate paragraphs, and the leading spaces indent
    // the lines that follow them.
    return Arrays.asList(new TextItem("Please get help from Instagram website to retrieve your password.\n\n" +
            "   You can click on below link to reset your password through your Instagram username " +
            "or email-id linked to your Instagram account.\n\n" +
            "   https://www.instagram.com/accounts/password/reset/"
    ));
  }

  public static FaqGroup facebookLoginGroup() {
    return new FaqGroup(  "Login Instagram linked with Facebook?", facebookLoginAnswers());
  }

  public static List<TextItem> facebookLoginAnswers() {
    // Steps are separated by single line breaks, while the link and the closing line are set off
    // by blank lines.
    return Arrays.asList(new TextItem( "Step 1: Enter your Facebook email-id and Instagram password.\n" +
            "Step 2: If you don't remember Instagram password then click below link to reset your password." +"\n\n"+
            "https://www.instagram.com/accounts/password/reset/"+"\n\n" +
            "After successfully reset your Instagram password, Try Step 1 with new password."
    ));
  }

  public static FaqGroup phoneLoginGroup() {
    return new FaqGroup( "Login Instagram with my phone number?", phoneLoginAnswers());
  }

  public static List<TextItem> phoneLoginAnswers() {
    return Arrays.asList(new TextItem("No, you have to use your Instagram username or" +
            " email-id linked to your Instagram account.\n\nYou can " +
            "find your username from your profile in your Instagram app.")
    );
  }

  public static FaqGroup needMoreHelpGroup() {
    return new FaqGroup( "Need more help?", needMoreHelpAnswers());
  }

  public static List<TextItem> needMoreHelpAnswers() {
    // Like the other groups, this group's answer list holds exactly one item.
    return Arrays.asList(new TextItem("contact us: help@support.example"));
  }

}
