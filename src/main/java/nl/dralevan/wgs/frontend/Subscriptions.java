package nl.dralevan.wgs.frontend;

import java.util.List;

/*
 * Wrapper to easily parse the subscription settings json string sent by the client
 * 
 */

class Subscriptions
{
  /**
   * Field names must match the keys in the client's subscription JSON.
   */
  List<String> data;
  String addr;
  String period;
  String format;
}
