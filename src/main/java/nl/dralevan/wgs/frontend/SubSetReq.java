package nl.dralevan.wgs.frontend;

import java.util.Arrays;
import java.util.List;

/*
 * Wrapper to easily parse the subscription settings json string sent by the client
 * 
 */

class SubSetReq
{
  String type;
  List<Subscriptions> allSubs;

  /**
   * False for both a null list and an empty list.
   */
  boolean hasSubs(){
    if(allSubs!=null && !allSubs.isEmpty()) {
      return true;
    }
    return false;
  }

  String getSubs(){
    // Requires hasSubs(). A null list throws here. '=' becomes ':' as in StatusForm.
    return Arrays.toString(allSubs.toArray()).replaceAll("=",":");
  }
}
