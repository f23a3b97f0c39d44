package si.torvenia.senseview.library;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists the app's service modules, each bound to a package-style identifier, with lookup both
 * ways. The static block fills a set with every identifier; it can read the constants because enum
 * constants are created before the block runs.
 */
public enum MySKU {
 
 ZephyrService("si.torvenia.senseview.servicezephyr"),
 TransferService("si.torvenia.senseview.servicedatatransfer"),
 AlertsService("si.torvenia.senseview.servicealerts"),
 TIService("si.torvenia.senseview.serviceti"),
 BLEHRSService("si.torvenia.senseview.servicebleheartrate"),
 BLEHRSMultiService("si.torvenia.senseview.servicebleheartratemulti"),
 SensordroneService("si.torvenia.senseview.servicesensordrone"),
 OBDService("si.torvenia.senseview.serviceobd"),
 ZephyrHxMMultiService("si.torvenia.senseview.servicezephyrhxmmulti"),
 MYTService("si.torvenia.senseview.servicemytech");

 private static Set<String> SKUS = new HashSet<String>();
 static {
  SKUS.add(ZephyrService.getSku());
  SKUS.add(TransferService.getSku());
  SKUS.add(AlertsService.getSku());
  SKUS.add(TIService.getSku());
  SKUS.add(BLEHRSService.getSku());
  SKUS.add(BLEHRSMultiService.getSku());
  SKUS.add(SensordroneService.getSku());
  SKUS.add(OBDService.getSku());
  SKUS.add(ZephyrHxMMultiService.getSku());
  SKUS.add(MYTService.getSku());
 }

 private String sku;
 
 MySKU(String sku) {
  this.sku = sku;
 }
 
 /**
  * Linear search over all constants; returns null for an unknown or null string, since
  * equals(null) is false.
  */
 public static MySKU valueForSKU(String sku) {
  for (MySKU mysku : MySKU.values()) {
   if (mysku.getSku().equals(sku)) {
    return mysku;
   }
  }
  return null;
 }
 
 public String getSku() {
  return sku;
 }

 public static Set<String> getAll() {
  // Returns the shared set itself, so a caller's changes are seen by every later caller.
  return SKUS;
 }

}
