/*
 * Holds the fixed strings and small integer codes that the app's screens, its manager service and
 * the per-device sensor services share, so that an intent sent by one part is recognized by
 * another. Nothing in it runs: every field is static, and the private constructor keeps other
 * classes from creating instances. A sensor id is a measurement word, an "@" and a
 * SENSOR_CATEGORY_ value. The Sensors table pairs each id with a display label, and the
 * PROFILE_SENSORS_ arrays pick ordered subsets of those ids. The other groups are intent extra
 * keys, commands for the services, broadcast names for incoming data, and codes for activation,
 * alerts, events and app modes.
 */
package si.torvenia.senseview.library;

/**
 * Every static final String or int here that is set from a literal or a constant expression is a
 * compile-time constant, so Java copies its value into each class that reads it; after a value
 * changes, all users must be recompiled or they keep the old text. The Sensors and
 * PROFILE_SENSORS_ arrays are different: final fixes only the array reference, so code that writes
 * into an element changes it for every reader in the process.
 */
public class ServiceConstants {

    // PACKAGE NAMES & SERVICE NAMES

    public static final String packageNames = "si.torvenia.senseview";

    /**
     * The package names are written out in full instead of being built from packageNames, so
     * renaming the base package means editing each one. All of them follow
     * "si.torvenia.senseview.service..." except ImperialServicePackageName.
     */
    public static final String ZephyrServiceName = "SenseViewServiceZephyr";
    /**
     * Many pairs follow one shape, "SenseViewService" plus a device word for the name and
     * "si.torvenia.senseview.service" plus that word in lower case for the package, as in
     * "SenseViewServiceCamera" with "si.torvenia.senseview.servicecamera". Several pairs do not,
     * because their package suffix is shorter than or different from the device word. Neither half
     * can be computed from the other, so both constants have to be edited together.
     */
    public static final String ZephyrServicePackageName = "si.torvenia.senseview.servicezephyr";
    /**
     * This name and the four after it differ only in a trailing digit from 1 to 4. No package
     * constant in this class carries such a digit; the only heart-rate packages are the plain one
     * and the one ending in "multi", declared a few fields below.
     */
    public static final String BLEHRSServiceName = "SenseViewServiceBLESensorHeartRate";
    public static final String BLEHRS1ServiceName = "SenseViewServiceBLESensorHeartRate1";
    public static final String BLEHRS2ServiceName = "SenseViewServiceBLESensorHeartRate2";
    public static final String BLEHRS3ServiceName = "SenseViewServiceBLESensorHeartRate3";
    public static final String BLEHRS4ServiceName = "SenseViewServiceBLESensorHeartRate4";
    /**
     * The service word here is "BLEBeacons", but the sensor category these beacons report under is
     * "ActivePERS" (SENSOR_CATEGORY_BLEBEACONS). Matching a service to its sensor ids therefore
     * needs the category constant, not text taken from the service name.
     */
    public static final String BLEBeaconsServiceName = "SenseViewServiceBLEBeacons";
    public static final String BLEBeaconsServicePackageName = "si.torvenia.senseview.serviceblebeacons";
    /**
     * Only two package names in this class end in "multi": this one and the heart-rate one just
     * below. Each belongs to a device family that also has four service names numbered 1 to 4.
     */
    public static final String ZephyrHxMMultiServicePackageName = "si.torvenia.senseview.servicezephyrhxmmulti";
    public static final String BLEHRSMultiServicePackageName = "si.torvenia.senseview.servicebleheartratemulti";
    public static final String BLEHRSServicePackageName = "si.torvenia.senseview.servicebleheartrate";
    /**
     * These four numbered names parallel the four numbered heart-rate names above. Their
     * categories are Z1H to Z4H, and each of those codes also ends a sensors-changed command, a
     * stop command and a set of Data broadcasts, so one slot is addressed by the same
     * three-character code everywhere.
     */
    public static final String ZephyrHxM1ServiceName = "SenseViewServiceZephyrHxM1";
    public static final String ZephyrHxM2ServiceName = "SenseViewServiceZephyrHxM2";
    public static final String ZephyrHxM3ServiceName = "SenseViewServiceZephyrHxM3";
    public static final String ZephyrHxM4ServiceName = "SenseViewServiceZephyrHxM4";
    /**
     * This is one of the pairs whose package suffix ("serviceineedmd") is shorter than the device
     * word in the service name, so a package cannot be derived by lower-casing the name.
     */
    public static final String INeedMDECGServiceName = "SenseViewServiceINeedMDECG";
    public static final String INeedMDECGServicePackageName = "si.torvenia.senseview.serviceineedmd";
    /**
     * Here too the package suffix is a different word from the one in the service name, so only
     * the constant links the two.
     */
    public static final String VCHServiceName = "SenseViewServiceVCHealthPatch";
    public static final String VCHServicePackageName = "si.torvenia.senseview.servicevitalconnect";
    public static final String A39ServiceName = "SenseViewServiceArmour39";
    public static final String A39ServicePackageName = "si.torvenia.senseview.servicearmour39";
    public static final String TIServiceName = "SenseViewServiceTexasInstruments";
    public static final String TIServicePackageName = "si.torvenia.senseview.serviceti";
    /**
     * No SENSOR_CATEGORY_ value belongs to this service. The related alert constants further down
     * are INSTALL_ALERTS_SERVICE, ALERTS_NO_ALERT and the AlertText, AlertColor and AlertNewAlert
     * keys.
     */
    public static final String AlertsServiceName = "SenseViewServiceAlerts";
    public static final String AlertsServicePackageName = "si.torvenia.senseview.servicealerts";
    public static final String SensordroneServiceName = "SenseViewServiceSensordrone";
    public static final String SensordroneServicePackageName = "si.torvenia.senseview.servicesensordrone";
    public static final String MYTServiceName = "SenseViewServiceMytech";
    public static final String MYTServicePackageName = "si.torvenia.senseview.servicemytech";
    /**
     * The service word is the short "OBD", while the sensor ids use the longer category value
     * "OnBoardDiagnostics", and the commands for this device use the code "OBD" again.
     */
    public static final String OBDServiceName = "SenseViewServiceOBD";
    public static final String OBDServicePackageName = "si.torvenia.senseview.serviceobd";
    /**
     * The category for this device is the code "SFD". That code also ends its sensors-changed and
     * stop commands and the nine DataSFDECGC broadcasts, but no row of Sensors uses it.
     */
    public static final String SchillerFD12ServiceName = "SenseViewServiceSchillerFD12";
    public static final String SchillerFD12ServicePackageName = "si.torvenia.senseview.serviceschillerfd12";
    /**
     * This device has a single measurement in Sensors, "Picture@Camera", built from
     * SENSOR_CATEGORY_CAMERA.
     */
    public static final String CameraServiceName = "SenseViewServiceCamera";
    public static final String CameraServicePackageName = "si.torvenia.senseview.servicecamera";
    public static final String FitbitServiceName = "SenseViewServiceFitbit";
    public static final String FitbitServicePackageName = "si.torvenia.senseview.servicefitbit";
    /**
     * No SENSOR_CATEGORY_ value corresponds to this service, so it produces no sensor ids of its
     * own.
     */
    public static final String TransferServiceName = "SenseViewServiceDataTransfer";
    public static final String TransferServicePackageName = "si.torvenia.senseview.servicedatatransfer";
    public static final String MGHServiceName = "SenseViewServiceMyGlucoHealth";
    public static final String MGHServicePackageName = "si.torvenia.senseview.servicemyglucohealth";
    /**
     * The service name also leaves the usual "SenseViewService" form and begins
     * "SenseViewImperialUnits", so a test for the prefix "SenseViewService" would not match it.
     */
    public static final String ImperialServiceName = "SenseViewImperialUnitsZephyr";
    public static final String ImperialServicePackageName = "si.torvenia.senseview.virtualsensor";

    // CONSTANTS FOR SENSORS

    public static final String SENSOR_CATEGORY_TYPE = "SENSOR_CATEGORY_TYPE";

    /**
     * A category value is the text after "@" in each Sensors id except the "XXXDEF" default row,
     * and in each profile entry other than "XXXDEF". Measurement words repeat across categories;
     * "BatteryLevel" appears under four of them, so only the whole "word@category" string
     * identifies one row. The profiles write categories out as literals, so changing a value here
     * leaves those entries pointing at ids that no longer exist.
     */
    public static final String SENSOR_CATEGORY_APPLICATION = "Application";
    /**
     * The rows in this category include metric and converted pairs told apart by an "Imperial"
     * suffix on the measurement word; for example "GPSSpeed@Android" is labelled km/h and
     * "GPSSpeedImperial@Android" mph.
     */
    public static final String SENSOR_CATEGORY_ANDROID = "Android";
    /**
     * Rows under this category come in groups whose measurement words end in Min, Max, Average and
     * StandardDeviation. Their labels carry "/Interval", marking each as a statistic over an
     * interval and not a single reading.
     */
    public static final String SENSOR_CATEGORY_ZEPHYRBIOHARNESS3 = "ZephyrBioHarness";
    public static final String SENSOR_CATEGORY_BLEHEARTRATESENSOR = "BLEHeartRate";
    /**
     * These four codes are not used by any row of Sensors. Each also ends
     * ConnectServiceCommandSensorsChanged, ConnectServiceCommandStopService and two Data broadcast
     * names, e.g. L1H gives CommandSensorsChangedL1H, ConnectServiceCommandStopServiceL1H,
     * DataL1HHRM and DataL1HBAT.
     */
    public static final String SENSOR_CATEGORY_BLEHEARTRATESENSOR1 = "L1H";
    public static final String SENSOR_CATEGORY_BLEHEARTRATESENSOR2 = "L2H";
    public static final String SENSOR_CATEGORY_BLEHEARTRATESENSOR3 = "L3H";
    public static final String SENSOR_CATEGORY_BLEHEARTRATESENSOR4 = "L4H";
    /**
     * Sensors rows and the PROFILE_SENSORS_BCN_APR_BASIC entries use this "ActivePERS" value. The
     * "BCNAPR" value on the next field appears in no Sensors id or profile entry in this class.
     */
    public static final String SENSOR_CATEGORY_BLEBEACONS = "ActivePERS";
    public static final String SENSOR_CATEGORY_BLEBEACONACTIVEPERS = "BCNAPR";
    /**
     * Like L1H to L4H, these codes appear in no Sensors row but do end the matching
     * sensors-changed command, stop command and the DataZ1H to DataZ4H broadcast names.
     */
    public static final String SENSOR_CATEGORY_ZEPHYRHXM1 = "Z1H";
    public static final String SENSOR_CATEGORY_ZEPHYRHXM2 = "Z2H";
    public static final String SENSOR_CATEGORY_ZEPHYRHXM3 = "Z3H";
    public static final String SENSOR_CATEGORY_ZEPHYRHXM4 = "Z4H";
    /**
     * Ids under this value are what PROFILE_SENSORS_ZEPHYR_HXM_HEARTRATE and
     * PROFILE_SENSORS_ZEPHYR_HXM_ALL list, written out as literals such as "HeartRate@ZephyrHxM".
     */
    public static final String SENSOR_CATEGORY_ZEPHYRHXM = "ZephyrHxM";
    public static final String SENSOR_CATEGORY_INEEDMDECG = "iNeedMDECG";
    public static final String SENSOR_CATEGORY_VCHEALTHPATCH = "VCHealthPatch";
    /**
     * No Sensors row uses "A39", and both A39 profiles hold only "XXXDEF" entries. The code does
     * name the CommandSensorsChangedA39 command, the matching stop command and the DataA39
     * broadcasts.
     */
    public static final String SENSOR_CATEGORY_ARMOUR39 = "A39";
    public static final String SENSOR_CATEGORY_TISENSORTAG = "TISensorTag";
    public static final String SENSOR_CATEGORY_SENSORDRONE = "SensorDrone";
    public static final String SENSOR_CATEGORY_MYTECH = "MytechBloodPressure";
    public static final String SENSOR_CATEGORY_ONBOARDDIAGNOSTICS = "OnBoardDiagnostics";
    /**
     * Only the commands and the DataSFDECGC1 to DataSFDECGC9 broadcasts carry this code; Sensors
     * has no row for it.
     */
    public static final String SENSOR_CATEGORY_SCHILLERFD12 = "SFD";
    public static final String SENSOR_CATEGORY_CAMERA = "Camera";
    /**
     * No Sensors row or profile uses "SERVER"; the matching stop command is
     * ConnectServiceCommandStopServiceServerData, whose name spells the category out in full.
     */
    public static final String SENSOR_CATEGORY_SERVERDATA = "SERVER";
    public static final String SENSOR_CATEGORY_FITBIT = "Fitbit";
    public static final String SENSOR_CATEGORY_MYGLUCOHEALTH = "MyGlucoHealth";

    // Placeholder sensor for an empty slot
    public static final String DefaultSensor = "XXXDEF";


    // ADD NEW SENSORS HERE

    public final static String Sensors[][] = {
            // DEFAULT SENSOR
            {"XXXDEF", "/"},

            // Android Accelerometer
            {"AccelerometerX@" + SENSOR_CATEGORY_ANDROID,
                    "Android Accelerometer X"},
            {"AccelerometerY@" + SENSOR_CATEGORY_ANDROID,
                    "Android Accelerometer Y"},
            {"AccelerometerZ@" + SENSOR_CATEGORY_ANDROID,
                    "Android Accelerometer Z"},
            {"AccelerometerAbsolute@" + SENSOR_CATEGORY_ANDROID,
                    "Android Accelerometer Absolute Value"},

            // Android Orientation
            {"OrientationAzimuth@" + SENSOR_CATEGORY_ANDROID,
                    "Android Orientation Azimuth"},
            {"OrientationPitch@" + SENSOR_CATEGORY_ANDROID,
                    "Android Orientation Pitch"},
            {"OrientationRoll@" + SENSOR_CATEGORY_ANDROID,
                    "Android Orientation Roll"},

            // Android Magnetic Field
            {"MagneticFieldX@" + SENSOR_CATEGORY_ANDROID,
                    "Android Magnetic Field X"},
            {"MagneticFieldY@" + SENSOR_CATEGORY_ANDROID,
                    "Android Magnetic Field Y"},
            {"MagneticFieldZ@" + SENSOR_CATEGORY_ANDROID,
                    "Android Magnetic Field Z"},

            // Android Light + Proximity
            {"Light@" + SENSOR_CATEGORY_ANDROID,
                    "Android Light"},
            {"Proximity@" + SENSOR_CATEGORY_ANDROID,
                    "Android Proximity"},

            // Android GPS
            {"GPSLatitude@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Latitude"},
            {"GPSLongitude@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Longitude"},
            {"GPSAltitude@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Altitude m"},
            {"GPSAltitudeImperial@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Altitude ft"},
            {"GPSAccuracy@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Accuracy m"},
            {"GPSAccuracyImperial@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Accuracy ft"},
            {"GPSSpeed@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Speed km/h"},
            {"GPSSpeedImperial@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Speed mph"},
            {"GPSDistance@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Distance km"},
            {"GPSDistanceImperial@" + SENSOR_CATEGORY_ANDROID,
                    "Android GPS Distance mi"},

            // Android Temperature
            {"TemperatureAmbient@" + SENSOR_CATEGORY_ANDROID,
                    "Android Ambient Temperature °C"},
            {"TemperatureAmbientImperial@" + SENSOR_CATEGORY_ANDROID,
                    "Android Ambient Temperature °F"},
            {"TemperatureDevice@" + SENSOR_CATEGORY_ANDROID,
                    "Android Device Temperature °C"},
            {"TemperatureDeviceImperial@" + SENSOR_CATEGORY_ANDROID,
                    "Android Device Temperature °F"},

            // Android Pressure
            {"Pressure@" + SENSOR_CATEGORY_ANDROID,
                    "Android Pressure"},

            // Android Humidity
            {"Humidity@" + SENSOR_CATEGORY_ANDROID,
                    "Android Relative Humidity"},

            // StepDetector
            {"StepDetector@" + SENSOR_CATEGORY_ANDROID,
                    "Android Step Detector"},
            {"StepCount@" + SENSOR_CATEGORY_ANDROID,
                    "Android Step Count since the last reboot while activated"},

            // Battery
            {"BatteryLevel@" + SENSOR_CATEGORY_ANDROID,
                    "Android Battery Level"},
            {"BatteryTemperature@" + SENSOR_CATEGORY_ANDROID,
                    "Android Battery Temperature"},
            {"BatteryVoltage@" + SENSOR_CATEGORY_ANDROID,
                    "Android Battery Voltage"},

            // Signal strength Cellular Network
            {"SignalStrengthGSM@" + SENSOR_CATEGORY_ANDROID,
                    "Android GSM Signal Strength"},

            // Signal strength WiFi Network
            {"SignalStrengthWIFI@" + SENSOR_CATEGORY_ANDROID,
                    "Android WIFI Signal Strength"},

            // Signal strength Bluetooth Network
            {"SignalStrengthBluetooth@" + SENSOR_CATEGORY_ANDROID,
                    "Android Bluetooth Signal Strength"},

            // Microphone
            {"MicrophoneLevel@" + SENSOR_CATEGORY_ANDROID,
                    "Android Microphone Level"},
            {"MicrophoneRecording@" + SENSOR_CATEGORY_ANDROID,
                    "Android Microphone Audio Recording"},

            // Cellular Network Calls
            {"PhoneCalls@" + SENSOR_CATEGORY_ANDROID,
                    "Android Phone Calls"},
            {"PhoneCallsIncoming@" + SENSOR_CATEGORY_ANDROID,
                    "Android Phone Incoming Calls"},
            {"PhoneCallsOutgoing@" + SENSOR_CATEGORY_ANDROID,
                    "Android Phone Outgoing Calls"},
            {"PhoneCallsMissed@" + SENSOR_CATEGORY_ANDROID,
                    "Android Phone Missed Calls"},

            // Cellular Network Messages
            {"SMSIncoming@" + SENSOR_CATEGORY_ANDROID,
                    "Android Incoming SMS"},
            {"SMSOutgoing@" + SENSOR_CATEGORY_ANDROID,
                    "Android Outgoing SMS"},

            // Android Gravity
            {"GravityX@" + SENSOR_CATEGORY_ANDROID,
                    "Android Gravity X"},
            {"GravityY@" + SENSOR_CATEGORY_ANDROID,
                    "Android Gravity Y"},
            {"GravityZ@" + SENSOR_CATEGORY_ANDROID,
                    "Android Gravity Z"},

            // Android Gyroscope
            {"GyroscopeX@" + SENSOR_CATEGORY_ANDROID,
                    "Android Gyroscope X"},
            {"GyroscopeY@" + SENSOR_CATEGORY_ANDROID,
                    "Android Gyroscope Y"},
            {"GyroscopeZ@" + SENSOR_CATEGORY_ANDROID,
                    "Android Gyroscope Z"},

            // Android Linear Acceleration
            {"LinearAccelerationX@" + SENSOR_CATEGORY_ANDROID,
                    "Android Linear Acceleration X"},
            {"LinearAccelerationY@" + SENSOR_CATEGORY_ANDROID,
                    "Android Linear Acceleration Y"},
            {"LinearAccelerationZ@" + SENSOR_CATEGORY_ANDROID,
                    "Android Linear Acceleration Z"},

            // Android Rotation Vector
            {"RotationVectorX@" + SENSOR_CATEGORY_ANDROID,
                    "Android Rotation Vector X"},
            {"RotationVectorY@" + SENSOR_CATEGORY_ANDROID,
                    "Android Rotation Vector Y"},
            {"RotationVectorZ@" + SENSOR_CATEGORY_ANDROID,
                    "Android Rotation Vector Z"},

            // Application
            {"Event@" + SENSOR_CATEGORY_APPLICATION, "Application Event"},

            // ActivePERS
            {"BatteryLevel@" + SENSOR_CATEGORY_BLEBEACONS,
                    "ActivePERS Battery Level"},
            {"Panic@" + SENSOR_CATEGORY_BLEBEACONS,
                    "ActivePERS Panic"},
            {"FallDetected@" + SENSOR_CATEGORY_BLEBEACONS,
                    "ActivePERS Fall Detected"},
            {"ClearAlarm@" + SENSOR_CATEGORY_BLEBEACONS,
                    "ActivePERS Clear Alarm"},
            {"TotalSteps@" + SENSOR_CATEGORY_BLEBEACONS,
                    "ActivePERS Total Steps"},

            // BLE Heart Rate Sensor
            {"HeartRate@" + SENSOR_CATEGORY_BLEHEARTRATESENSOR,
                    "BLE Heart Rate Sensor Heart Rate"},
            {"ContactDetected@" + SENSOR_CATEGORY_BLEHEARTRATESENSOR,
                    "BLE Heart Rate Sensor Contact Detected"},
            {"EnergyExpended@" + SENSOR_CATEGORY_BLEHEARTRATESENSOR,
                    "BLE Heart Rate Sensor Energy Expended"},
            {"RToR@" + SENSOR_CATEGORY_BLEHEARTRATESENSOR,
                    "BLE Heart Rate Sensor RR Interval"},
            {"BatteryLevel@" + SENSOR_CATEGORY_BLEHEARTRATESENSOR,
                    "BLE Heart Rate Sensor Battery Level"},

            // Camera
            {"Picture@" + SENSOR_CATEGORY_CAMERA,
                    "Camera photo"},

            // Fitbit
            {"ActivitiesSteps@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Steps"},
            {"ActivitiesTrackerSteps@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Steps"},
            {"ActivitiesDistance@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Distance"},
            {"ActivitiesTrackerDistance@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Distance"},
            {"ActivitiesCalories@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Calories"},
            {"ActivitiesTrackerCalories@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Calories"},
            {"ActivitiesCaloriesBMR@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Calories BMR"},
            {"ActivitiesFloors@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Floors"},
            {"ActivitiesTrackerFloors@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Floors"},
            {"ActivitiesElevation@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Elevation"},
            {"ActivitiesTrackerElevation@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Elevation"},
            {"ActivitiesMinutesSedentary@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes Sedentary"},
            {"ActivitiesTrackerMinutesSedentary@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Minutes Sedentary"},
            {"ActivitiesMinutesLightlyActive@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes Lightly Active"},
            {"ActivitiesTrackerMinutesLightlyActive@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Minutes Lightly Active"},
            {"ActivitiesMinutesFairlyActive@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes Fairly Active"},
            {"ActivitiesTrackerMinutesFairlyActive@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Minutes Fairly Active"},
            {"ActivitiesMinutesVeryActive@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes Very Active"},
            {"ActivitiesTrackerMinutesVeryActive@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Minutes Very Active"},
            {"ActivitiesActivityCalories@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Activity Calories"},
            {"ActivitiesTrackerActivityCalories@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Tracker Activity Calories"},
            {"FoodsLogCaloriesIn@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Calories In"},
            {"FoodsLogWater@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Water"},
            {"SleepTimeInBed@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Time In Bed"},
            {"SleepMinutesAsleep@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes Asleep"},
            {"SleepAwakeningsCount@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Awakenings"},
            {"SleepMinutesAwake@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes Awake"},
            {"SleepMinutesToFallAsleep@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes To Fall Asleep"},
            {"SleepMinutesAfterWakeup@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Minutes After Wakeup"},
            {"SleepEfficiency@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Sleep Efficiency"},
            {"BodyWeight@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Body Weight"},
            {"BodyBMI@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Body Mass Index"},
            {"BodyFat@" + SENSOR_CATEGORY_FITBIT,
                    "Fitbit Body Fat"},

            // iNeedMD ECG
            {"LeadI@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG I Lead"},
            {"LeadII@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG II Lead"},
            {"LeadV1@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG V1 Lead"},
            {"LeadV2@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG V2 Lead"},
            {"LeadV3@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG V3 Lead"},
            {"LeadV4@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG V4 Lead"},
            {"LeadV5@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG V5 Lead"},
            {"LeadV6@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG V6 Lead"},
            {"LeadIII@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG III Lead"},
            {"LeadaVL@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG aVL Lead"},
            {"LeadaVR@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG aVR Lead"},
            {"LeadaVF@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG aVF Lead"},
            {"LooseLeadV1@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose V1 Lead"},
            {"LooseLeadV2@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose V2 Lead"},
            {"LooseLeadV3@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose V3 Lead"},
            {"LooseLeadV4@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose V4 Lead"},
            {"LooseLeadV5@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose V5 Lead"},
            {"LooseLeadV6@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose V6 Lead"},
            {"LooseLeadLL@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose LL Lead"},
            {"LooseLeadLA@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose LA Lead"},
            {"LooseLeadRA@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Loose RA Lead"},
            {"BatteryVoltage@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Battery Voltage"},
            {"Temperature@" + SENSOR_CATEGORY_INEEDMDECG,
                    "iNeedMD ECG Temperature"},

            // MyGlucoHealth
            {"GlucoseLevel@" + SENSOR_CATEGORY_MYGLUCOHEALTH,
                    "MyGlucoHealth Glucose Level"},
            {"GlucoseEvent@" + SENSOR_CATEGORY_MYGLUCOHEALTH,
                    "MyGlucoHealth Glucose Event"},

            // Mytech Blood Pressure Sensor
            {"SystolicBloodPressure@" + SENSOR_CATEGORY_MYTECH,
                    "Mytech systolic blood pressure"},
            {"DiastolicBloodPressure@" + SENSOR_CATEGORY_MYTECH,
                    "Mytech diastolic blood pressure"},
            {"HeartRate@" + SENSOR_CATEGORY_MYTECH,
                    "Mytech heart rate"},

            // On-board diagnostics OBD II
            {"Speed@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics speed km/h"},
            {"SpeedImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics speed mi/h"},
            {"RevolutionsPerMinute@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics revolutions per minute"},
            {"AverageEngineLoad@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics average engine load"},
            {"MAFAirFlowRate@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics MAF air flow rate"},
            {"BarometricPressure@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics barometric pressure"},
            {"RelativeThrottlePosition@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics relative throttle position"},
            {"TemperatureAmbientAir@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics ambient air temperature °C"},
            {"TemperatureAmbientAirImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics ambient air temperature °F"},
            {"FuelRate@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics fuel rate L/h"},
            {"FuelRateImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics fuel rate gal/h"},
            {"TemperatureIntakeAir@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics intake air temperature °C"},
            {"TemperatureIntakeAirImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics intake air temperature °F"},
            {"HybridBattery@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics hybrid battery"},
            {"TemperatureEngineCoolant@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics engine coolant temperature °C"},
            {"TemperatureEngineCoolantImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics engine coolant temperature °F"},
            {"FuelPressure@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics fuel pressure"},
            {"RunTimeSinceEngineStart@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics run time since engine start"},
            {"DistanceTraveledWithMalfunction@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics distance traveled with malfunction indicator lamb on measured in km"},
            {"DistanceTraveledWithMalfunctionImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics distance traveled with malfunction indicator lamb on measured in mi"},
            {"TemperatureEngineOil@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics engine oil temperature °C"},
            {"TemperatureEngineOilImperial@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics engine oil temperature °F"},
            {"CommandedEGR@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics commanded EGR"},
            {"CommandedEvaporativePurge@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics commanded evaporative purge"},
            {"FuelLevelInput@" + SENSOR_CATEGORY_ONBOARDDIAGNOSTICS,
                    "On-board diagnostics fuel level input"},

            // Sensordrone
            {"Altitude@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Altitude m"},
            {"AltitudeImperial@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Altitude yd"},
            {"BatteryVoltage@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Battery Voltage"},
            {"Capacitance@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Capacitance"},
            {"ExternalADC@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone External ADC"},
            {"Humidity@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Humidity"},
            {"TemperatureIR@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone IR Temperature °C"},
            {"TemperatureIRImperial@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone IR Temperature °F"},
            {"GasOxidizing@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Oxidizing gas"},
            {"GasPrecision@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Precision Gas"},
            {"GasReducing@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Reducing Gas"},
            {"Pressure@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Pressure"},
            {"RGBCRed@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone RGBC Red"},
            {"RGBCGreen@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone RGBC Green"},
            {"RGBCBlue@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone RGBC Blue"},
            {"RGBCClear@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone RGBC Clear"},
            {"RGBCLuminosity@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone RGBC Luminosity"},
            {"RGBCColorTemperature@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone RGBC Color Temperature"},
            {"Temperature@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Temperature °C"},
            {"TemperatureImperial@" + SENSOR_CATEGORY_SENSORDRONE,
                    "Sensordrone Temperature °F"},

            // TI SensorTag
            {"TemperatureAmbient@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Ambient Temperature °C"},
            {"TemperatureAmbientImperial@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Ambient Temperature °F"},
            {"TemperatureObject@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Object Temperature °C"},
            {"TemperatureObjectImperial@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Object Temperature °F"},
            {"AccelerometerX@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Accelerometer X"},
            {"AccelerometerY@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Accelerometer Y"},
            {"AccelerometerZ@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Accelerometer Z"},
            {"MagnetometerX@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Magnetometer X"},
            {"MagnetometerY@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Magnetometer Y"},
            {"MagnetometerZ@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Magnetometer Z"},
            {"GyroscopeX@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Gyroscope X"},
            {"GyroscopeY@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Gyroscope Y"},
            {"GyroscopeZ@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Gyroscope Z"},
            {"Humidity@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Humidity"},
            {"Pressure@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Barometric Pressure"},
            {"ButtonLeft@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Left Button"},
            {"ButtonRight@" + SENSOR_CATEGORY_TISENSORTAG,
                    "TI SensorTag Right Button"},

            // VC HealthPatch
            {"ECG@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch ECG Signal"},
            {"BatteryLevel@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Battery Level"},
            {"HeartRate@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Heart Rate"},
            {"StepCount@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Step Count"},
            {"Activity@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Activity"},
            {"StressLevel@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Stress Level"},
            {"EnergyExpenditureRate@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Energy Expenditure Rate"},
            {"EnergyExpended@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Energy Expended"},
            {"Impedance@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Impedance"},
            {"AccelerometerX@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Accelerometer X"},
            {"AccelerometerY@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Accelerometer Y"},
            {"AccelerometerZ@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Accelerometer Z"},
            {"RespirationRate@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Respiration Rate"},
            {"RtoR@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch RR Interval"},
            {"SkinTemperature@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Skin Temperature"},
            {"FallEvent@" + SENSOR_CATEGORY_VCHEALTHPATCH,
                    "VC HealthPatch Fall Event"},

            // Zephyr BioHarness
            {"HeartRate@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Heart Rate"},
            {"HeartRateMin@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Heart Rate Min/Interval"},
            {"HeartRateMax@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Heart Rate Max/Interval"},
            {"HeartRateAverage@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Heart Rate Average/Interval"},
            {"HeartRateStandardDeviation@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Heart Rate Standard Deviation/Interval"},
            {"RespirationRate@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Respiration Rate"},
            {"RespirationRateMin@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Respiration Rate Min/Interval"},
            {"RespirationRateMax@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Respiration Rate Max/Interval"},
            {"RespirationRateAverage@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Respiration Rate Average/Interval"},
            {"RespirationRateStandardDeviation@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Respiration Rate Standard Deviation/Interval"},
            {"TemperatureSkin@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Skin Temperature °C"},
            {"TemperatureSkinImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Skin Temperature °F"},
            {"Posture@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Posture"},
            {"Activity@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Activity"},
            {"ActivityMin@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Activity Min/Interval"},
            {"ActivityMax@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Activity Max/Interval"},
            {"ActivityAverage@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Activity Average/Interval"},
            {"ActivityStandardDeviation@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Activity Standard Deviation/Interval"},
            {"BatteryStatus@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Battery Status"},
            {"HeartRateDataOK@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr HR Data OK"},
            {"ECG@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr ECG"},
            {"AccelerometerX@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Accelerometer X"},
            {"AccelerometerY@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Accelerometer Y"},
            {"AccelerometerZ@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Accelerometer Z"},
            {"AccelerometerAbsolute@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Accelerometer Absolute Value"},
            {"Pedometer@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Pedometer (calculated from accelerometer)"},
            {"RToR@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr R to R"},
            {"RToRAbsolute@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr R to R (absolute)"},
            {"RToRAbsoluteDistinct@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr R to R (absolute, distinct)"},
            {"TemperatureDeviceInternal@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °C"},
            {"TemperatureDeviceInternalMin@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °C Min/Interval"},
            {"TemperatureDeviceInternalMax@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °C Max/Interval"},
            {"TemperatureDeviceInternalAverage@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °C Average/Interval"},
            {"TemperatureDeviceInternalStandardDeviation@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °C Standard Deviation/Interval"},
            {"TemperatureDeviceInternalImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °F"},
            {"TemperatureDeviceInternalMinImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °F Min/Interval"},
            {"TemperatureDeviceInternalMaxImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °F Max/Interval"},
            {"TemperatureDeviceInternalAverageImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °F Average/Interval"},
            {"TemperatureDeviceInternalStandardDeviationImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Device Internal Temperature °F Standard Deviation/Interval"},
            {"TemperatureEstimatedCore@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Estimated Core Temperature °C"},
            {"TemperatureEstimatedCoreImperial@" + SENSOR_CATEGORY_ZEPHYRBIOHARNESS3,
                    "Zephyr Estimated Core Temperature °F"},

            // Zephyr HxM
            {"HeartRate@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Heart Rate"},
            {"Distance@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Distance m"},
            {"DistanceImperial@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Distance yd"},
            {"Speed@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Instantaneous Speed m/s"},
            {"SpeedImperial@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Instantaneous Speed ft/s"},
            {"Strides@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Strides"},
            {"BatteryCharge@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM Battery Charge"},
            {"RToR@" + SENSOR_CATEGORY_ZEPHYRHXM,
                    "Zephyr HxM R to R"},

            // ADD NEW MEASUREMENT HERE

    };


    // NAMES (keys) OF SENSOR PROFILES

    public static final String SENSOR_PROFILE = "SENSOR_PROFILE";
    /**
     * A profile is an ordered list of Sensors ids written as literals, and an entry resolves only
     * if it equals a first-column Sensors id exactly; for example "AccelerometerX@Android" is the
     * row built from "AccelerometerX@" + SENSOR_CATEGORY_ANDROID. No profile in this class has
     * fewer than three entries.
     */
    public static final String PROFILE_SENSORS_PHONE_INTERNAL_BASIC[] = {"AccelerometerX@Android", "AccelerometerY@Android", "AccelerometerZ@Android" };
    public static final String PROFILE_SENSORS_PHONE_INTERNAL_ADVANCED[] = {"AccelerometerX@Android", "AccelerometerY@Android", "AccelerometerZ@Android", "OrientationAzimuth@Android", "OrientationPitch@Android", "OrientationRoll@Android", "GPSLatitude@Android", "GPSLongitude@Android", "Light@Android", "Proximity@Android" };
    /**
     * Profiles with fewer than three real ids are filled to three with "XXXDEF", the value of
     * DefaultSensor and of the first Sensors row, whose label is "/". Here one heart-rate id is
     * followed by two such fillers.
     */
    public static final String PROFILE_SENSORS_ZEPHYR_HXM_HEARTRATE[] = {"HeartRate@ZephyrHxM", "XXXDEF", "XXXDEF"};
    /**
     * Profile order does not follow table order: here "RToR@ZephyrHxM" comes second although it is
     * the last row of its category in Sensors. The "DistanceImperial" and "SpeedImperial" rows are
     * left out.
     */
    public static final String PROFILE_SENSORS_ZEPHYR_HXM_ALL[] = {"HeartRate@ZephyrHxM", "RToR@ZephyrHxM", "Strides@ZephyrHxM", "Speed@ZephyrHxM", "Distance@ZephyrHxM", "BatteryCharge@ZephyrHxM"};
    public static final String PROFILE_SENSORS_ZEPHYR_BH3_BASIC[] = {"HeartRate@ZephyrBioHarness", "ECG@ZephyrBioHarness", "RespirationRate@ZephyrBioHarness", "Posture@ZephyrBioHarness", "Activity@ZephyrBioHarness"};
    /**
     * Every id in the basic profile above also appears in this advanced one. The same holds for
     * each short or basic profile and its advanced or all counterpart in this class.
     */
    public static final String PROFILE_SENSORS_ZEPHYR_BH3_ADVANCED[] = {"HeartRate@ZephyrBioHarness", "HeartRateDataOK@ZephyrBioHarness", "RToRAbsoluteDistinct@ZephyrBioHarness", "ECG@ZephyrBioHarness", "RespirationRate@ZephyrBioHarness", "Posture@ZephyrBioHarness", "AccelerometerX@ZephyrBioHarness", "AccelerometerY@ZephyrBioHarness", "AccelerometerZ@ZephyrBioHarness", "Activity@ZephyrBioHarness"};
    public static final String PROFILE_SENSORS_BLE_HR_HEARTRATE[] = {"HeartRate@BLEHeartRate", "XXXDEF", "XXXDEF"};
    public static final String PROFILE_SENSORS_BLE_HR_ALL[] = {"HeartRate@BLEHeartRate", "RToR@BLEHeartRate", "EnergyExpended@BLEHeartRate", "ContactDetected@BLEHeartRate", "BatteryLevel@BLEHeartRate"};
    public static final String PROFILE_SENSORS_TI_SENSORTAG_TEMPERATURE[] = {"TemperatureAmbient@TISensorTag", "TemperatureObject@TISensorTag", "XXXDEF"};
    public static final String PROFILE_SENSORS_TI_SENSORTAG_ADVANCED[] = {"TemperatureAmbient@TISensorTag", "TemperatureObject@TISensorTag", "AccelerometerX@TISensorTag", "AccelerometerY@TISensorTag", "AccelerometerZ@TISensorTag", "GyroscopeX@TISensorTag", "GyroscopeY@TISensorTag", "GyroscopeZ@TISensorTag"};
    public static final String PROFILE_SENSORS_SENSORDRONE_BASIC[] = {"TemperatureIR@SensorDrone", "Humidity@SensorDrone", "Pressure@SensorDrone"};
    /**
     * This list names sixteen ids but leaves out the "...Imperial" rows. No profile in this class
     * lists an "...Imperial" id, so the converted readings are never part of a profile selection.
     */
    public static final String PROFILE_SENSORS_SENSORDRONE_ADVANCED[] = {"Altitude@SensorDrone", "BatteryVoltage@SensorDrone", "Capacitance@SensorDrone", "Humidity@SensorDrone", "TemperatureIR@SensorDrone", "GasOxidizing@SensorDrone", "GasPrecision@SensorDrone", "GasReducing@SensorDrone", "Pressure@SensorDrone", "RGBCRed@SensorDrone", "RGBCGreen@SensorDrone", "RGBCBlue@SensorDrone", "RGBCClear@SensorDrone", "RGBCLuminosity@SensorDrone", "RGBCColorTemperature@SensorDrone", "Temperature@SensorDrone"};
    public static final String PROFILE_SENSORS_OBD_BASIC[] = {"Speed@OnBoardDiagnostics", "RevolutionsPerMinute@OnBoardDiagnostics", "BarometricPressure@OnBoardDiagnostics", "TemperatureAmbientAir@OnBoardDiagnostics"};
    public static final String PROFILE_SENSORS_OBD_ADVANCED[] = {"Speed@OnBoardDiagnostics", "RevolutionsPerMinute@OnBoardDiagnostics", "AverageEngineLoad@OnBoardDiagnostics", "MAFAirFlowRate@OnBoardDiagnostics", "BarometricPressure@OnBoardDiagnostics", "RelativeThrottlePosition@OnBoardDiagnostics", "TemperatureAmbientAir@OnBoardDiagnostics", "FuelRate@OnBoardDiagnostics", "TemperatureIntakeAir@OnBoardDiagnostics", "HybridBattery@OnBoardDiagnostics"};
    public static final String PROFILE_SENSORS_MYT_ADVANCED[] = {"SystolicBloodPressure@MytechBloodPressure", "DiastolicBloodPressure@MytechBloodPressure", "HeartRate@MytechBloodPressure"};
    public static final String PROFILE_SENSORS_FIT_BASIC[] = {"ActivitiesSteps@Fitbit", "ActivitiesDistance@Fitbit", "XXXDEF"};
    public static final String PROFILE_SENSORS_FIT_ADVANCED[] = {"ActivitiesSteps@Fitbit", "ActivitiesDistance@Fitbit", "ActivitiesCalories@Fitbit", "ActivitiesFloors@Fitbit", "ActivitiesElevation@Fitbit", "FoodsLogWater@Fitbit", "SleepTimeInBed@Fitbit", "BodyWeight@Fitbit", "BodyBMI@Fitbit", "BodyFat@Fitbit"};
    /**
     * Both profiles for this device contain only "XXXDEF", which matches the absence of any "A39"
     * row in Sensors.
     */
    public static final String PROFILE_SENSORS_A39_HEARTRATE[] = {"XXXDEF", "XXXDEF", "XXXDEF"};
    public static final String PROFILE_SENSORS_A39_ADVANCED[] = {"XXXDEF", "XXXDEF", "XXXDEF"};
    public static final String PROFILE_SENSORS_VCH_ECG[] = {"ECG@VCHealthPatch", "XXXDEF", "XXXDEF"};
    public static final String PROFILE_SENSORS_VCH_ADVANCED[] = {"ECG@VCHealthPatch", "HeartRate@VCHealthPatch", "StepCount@VCHealthPatch", "Activity@VCHealthPatch", "StressLevel@VCHealthPatch", "BatteryLevel@VCHealthPatch"};
    public static final String PROFILE_SENSORS_MGH_BASIC[] = {"GlucoseLevel@MyGlucoHealth", "XXXDEF", "XXXDEF"};
    /**
     * Despite the BCN_APR in its name, this profile uses the "ActivePERS" category value, not
     * "BCNAPR". It is also one of the few profiles with more than three real ids and no basic or
     * advanced twin.
     */
    public static final String PROFILE_SENSORS_BCN_APR_BASIC[] = {"Panic@ActivePERS", "FallDetected@ActivePERS", "ClearAlarm@ActivePERS", "TotalSteps@ActivePERS", "BatteryLevel@ActivePERS" };
    public static final String PROFILE_SENSORS_INMECG_BASIC[] = {"LeadV1@iNeedMDECG", "LeadI@iNeedMDECG", "XXXDEF"};
    /**
     * Eight leads are listed here, and the basic profile above takes two of them, LeadV1 and
     * LeadI, in that order.
     */
    public static final String PROFILE_SENSORS_INMECG_ADVANCED[] = {"LeadV1@iNeedMDECG", "LeadV2@iNeedMDECG", "LeadV3@iNeedMDECG", "LeadV4@iNeedMDECG", "LeadV5@iNeedMDECG", "LeadV6@iNeedMDECG", "LeadI@iNeedMDECG", "LeadII@iNeedMDECG"};

    // ADD NEW PROFILE HERE


    // ACTIVITIES

    public static final String ManagerServiceStateStartServices = "si.torvenia.senseview.ManagerServiceStateStartServices";

    /**
     * These are intent extra keys. Sender and receiver must use the same string. Most carry the
     * "si.torvenia.senseview." prefix, which keeps them apart from keys of other apps.
     */
    public static final String AddressExtra = "si.torvenia.senseview.AddressExtra";
    /**
     * Some key values end in "Extra" and some, like this "BTMac", do not, so the value cannot be
     * guessed from the constant name; read and write the extra through the constant.
     */
    public static final String BTMacExtra = "si.torvenia.senseview.BTMac";
    public static final String WifiMacExtra = "si.torvenia.senseview.WifiMac";
    /**
     * AddressExtra and MACAddressExtra are two different keys, so a value put under one is not
     * found under the other.
     */
    public static final String MACAddressExtra = "si.torvenia.senseview.MACAddressExtra";
    /**
     * This key is the bare word "ServerUrl", the one intent extra key in this group written
     * without a dot.
     */
    public static final String ServerUrlExtra = "ServerUrl";

    /**
     * ManagerUpdateIntervalExtra and IntervalExtra are separate keys; an interval stored under one
     * is not seen by a reader of the other.
     */
    public static final String ManagerUpdateIntervalExtra = "si.torvenia.senseview.ManagerUpdateIntervalExtra";
    public static final String IntervalExtra = "si.torvenia.senseview.IntervalExtra";

    /**
     * SendListExtra, SendIntervalExtra and ServerListExtra form one group of send settings, each a
     * distinct key under the common prefix.
     */
    public static final String SendListExtra = "si.torvenia.senseview.SendListExtra";
    public static final String SendIntervalExtra = "si.torvenia.senseview.SendIntervalExtra";
    public static final String ServerListExtra = "si.torvenia.senseview.ServerListExtra";

    /**
     * The chooser keys come as a set of ID, position and list. SENSOR_CHOOSER_NEW_CHOICE near the
     * end of the class is an int code and not one of these keys.
     */
    public static final String SensorChooserIDExtra = "si.torvenia.senseview.SensorChooserIDExtra";
    public static final String SensorChooserPositionExtra = "si.torvenia.senseview.SensorChooserPositionExtra";
    public static final String SensorListExtra = "si.torvenia.senseview.SensorListExtra";

    /**
     * These six constants are only key names; whatever path, password or user data travels under
     * them is supplied at runtime and is not stored in this class.
     */
    public static final String PathToSSLCertificateExtra = "si.torvenia.senseview.PathToSSLCertificate";
    public static final String SSLPassExtra = "si.torvenia.senseview.SSLPass";
    public static final String UseSSLExtra = "si.torvenia.senseview.UseSSL";
    public static final String UserExtra = "si.torvenia.senseview.UserExtra";
    public static final String UserNameExtra = "si.torvenia.senseview.UserNameExtra";
    public static final String UserPassExtra = "si.torvenia.senseview.UserPassExtra";

    /**
     * DefaultColorExtra and AlertColor are separate keys, so a color sent under one is not read
     * back under the other.
     */
    public static final String DefaultColorExtra = "si.torvenia.senseview.DefaultColorExtra";

    /**
     * The three alert keys omit the "Extra" suffix used by many other keys but share the package
     * prefix, so they stay distinct from the AlertsServiceName and AlertsServicePackageName
     * values.
     */
    public static final String AlertText = "si.torvenia.senseview.AlertText";
    public static final String AlertColor="si.torvenia.senseview.AlertColor";
    public static final String AlertNewAlert = "si.torvenia.senseview.AlertNewAlert";

    /**
     * Device address keys are kept per device type: besides BTMac, WifiMac and MACAddressExtra
     * there are this one, MytechMac, GlucoseMac and PersMac, each a distinct key.
     */
    public static final String ZephyrMacExtra = "si.torvenia.senseview.ZephyrMac";
    /**
     * AppModeExtra is a key; the mode values sent under it are presumably the APPMODE_ ints
     * defined further down, though nothing here links the two.
     */
    public static final String AppModeExtra = "si.torvenia.senseview.AppMode";

    public static final String SessionExtra = "si.torvenia.senseview.SessionExtra";

    /**
     * CalculateVirtualIntervalExtra and WaitForCurrentDataExtra are separate option keys, each
     * with its own value under the common prefix.
     */
    public static final String CalculateVirtualIntervalExtra = "si.torvenia.senseview.CalculateVirtualInterval";
    public static final String WaitForCurrentDataExtra = "si.torvenia.senseview.WaitForCurrentData";

    /**
     * SendFilesExtra and SendAnywhereExtra are two independent keys; setting one does not imply
     * the other.
     */
    public static final String SendFilesExtra = "si.torvenia.senseview.SendFiles";
    public static final String SendAnywhereExtra = "si.torvenia.senseview.SendAnywhere";

    /**
     * The four microphone and test keys share only the package prefix, so a reader must ask for
     * each by its own constant.
     */
    public static final String MicThresholdExtra = "si.torvenia.senseview.MicThreshold";
    public static final String MicAudioCodecExtra = "si.torvenia.senseview.MicAudioCodec";
    public static final String MicInactivityExtra = "si.torvenia.senseview.MicInactivity";
    public static final String TestSignalExtra = "si.torvenia.senseview.TestSignal";

    public static final String MytechMacExtra = "si.torvenia.senseview.MytechMac";

    public static final String GlucoseMacExtra = "si.torvenia.senseview.GlucoseMac";
    public static final String PersMacExtra = "si.torvenia.senseview.PersMac";

    /**
     * The user data keys cover age, gender, maximum heart rate and weight; each is its own extra,
     * with no combined key in this class.
     */
    public static final String UserDataAgeExtra = "si.torvenia.senseview.UserDataAgeExtra";
    public static final String UserDataGenderExtra = "si.torvenia.senseview.UserDataGenderExtra";
    public static final String UserDataMaxHRExtra = "si.torvenia.senseview.UserDataMaxHRExtra";
    public static final String UserDataWeightExtra = "si.torvenia.senseview.UserDataWeightExtra";

    public static final String SilentModeExtra = "si.torvenia.senseview.SilentMode";


    // CONSTANTS FOR SERVICES

    public static final String CHART_TYPE_LINE = "Line";
    /**
     * Chart types are plain strings compared by value, so a stored chart type must equal one of
     * these four texts exactly, including case, to be recognized.
     */
    public static final String CHART_TYPE_SPLINE = "Spline";
    public static final String CHART_TYPE_POINT = "Point";
    public static final String CHART_TYPE_COLUMN = "Column";
    /**
     * The default is defined through CHART_TYPE_LINE, so it equals "Line". To change it, point it
     * at another CHART_TYPE_ constant rather than a new literal, so that it stays one of the four
     * known values.
     */
    public static final String CHART_TYPE_DEFAULT = CHART_TYPE_LINE;

    /**
     * ConnectServiceStatus is the key and ConnectServiceStatusDisconnected the one status code
     * defined here, the int 1.
     */
    public static final String ConnectServiceStatus = "si.torvenia.senseview.ConnectServiceStatus";
    public static final int ConnectServiceStatusDisconnected = 1;

    /**
     * Command values in this group start with "si.torvenia.senseview.Command", while the stop
     * commands further down start with "si.torvenia.senseview.ConnectServiceCommandStopService",
     * so a command from one group cannot be mistaken for one from the other.
     */
    public static final String ConnectServiceCommandGetStatus = "si.torvenia.senseview.CommandGetStatus";
    public static final String ConnectServiceCommandStartLogging = "si.torvenia.senseview.CommandStartLogging";
    /**
     * The value reads "CommandCommandStopManager", unlike the constant name, so a string rebuilt
     * from the name would not match; use the constant.
     */
    public static final String ConnectServiceCommandStopManager = "si.torvenia.senseview.CommandCommandStopManager";
    /**
     * The suffixes Z1H to Z4H, L1H to L4H, A39 and SFD equal SENSOR_CATEGORY_ values; the others,
     * such as BH3, TIS or MGH, are separate codes. A command name therefore cannot, in general, be
     * built from a category value.
     */
    public static final String ConnectServiceCommandSensorsChangedZ1H = "si.torvenia.senseview.CommandSensorsChangedZ1H";
    public static final String ConnectServiceCommandSensorsChangedZ2H = "si.torvenia.senseview.CommandSensorsChangedZ2H";
    public static final String ConnectServiceCommandSensorsChangedZ3H = "si.torvenia.senseview.CommandSensorsChangedZ3H";
    public static final String ConnectServiceCommandSensorsChangedZ4H = "si.torvenia.senseview.CommandSensorsChangedZ4H";
    public static final String ConnectServiceCommandSensorsChangedL1H = "si.torvenia.senseview.CommandSensorsChangedL1H";
    public static final String ConnectServiceCommandSensorsChangedL2H = "si.torvenia.senseview.CommandSensorsChangedL2H";
    public static final String ConnectServiceCommandSensorsChangedL3H = "si.torvenia.senseview.CommandSensorsChangedL3H";
    public static final String ConnectServiceCommandSensorsChangedL4H = "si.torvenia.senseview.CommandSensorsChangedL4H";
    public static final String ConnectServiceCommandSensorsChangedBH3 = "si.torvenia.senseview.CommandSensorsChangedBH3";
    public static final String ConnectServiceCommandSensorsChangedVCH = "si.torvenia.senseview.CommandSensorsChangedVCH";
    public static final String ConnectServiceCommandSensorsChangedA39 = "si.torvenia.senseview.CommandSensorsChangedA39";
    public static final String ConnectServiceCommandSensorsChangedAND = "si.torvenia.senseview.CommandSensorsChangedAND";
    /**
     * LEH is used in a sensors-changed command and a stop command, but no SENSOR_CATEGORY_ value
     * or Sensors id uses it.
     */
    public static final String ConnectServiceCommandSensorsChangedLEH = "si.torvenia.senseview.CommandSensorsChangedLEH";
    public static final String ConnectServiceCommandSensorsChangedTIS = "si.torvenia.senseview.CommandSensorsChangedTIS";
    public static final String ConnectServiceCommandSensorsChangedSDR = "si.torvenia.senseview.CommandSensorsChangedSDR";
    public static final String ConnectServiceCommandSensorsChangedMYT = "si.torvenia.senseview.CommandSensorsChangedMYT";
    public static final String ConnectServiceCommandSensorsChangedOBD = "si.torvenia.senseview.CommandSensorsChangedOBD";
    public static final String ConnectServiceCommandSensorsChangedSFD = "si.torvenia.senseview.CommandSensorsChangedSFD";
    /**
     * These two values begin with "CommandSensors" but are not sensors-changed commands. A prefix
     * test on "CommandSensorsChanged" leaves them out, while one on "CommandSensors" would take
     * them in.
     */
    public static final String ConnectServiceCommandTickFitbit = "si.torvenia.senseview.CommandSensorsTickFitbit";
    public static final String ConnectServiceCommandFitbitAuthorizationStatus = "si.torvenia.senseview.CommandSensorsFitbitAuthorizationStatus";
    public static final String ConnectServiceCommandSensorsChangedMGH = "si.torvenia.senseview.CommandSensorsChangedMGH";
    /**
     * The constant name ends in "Extra", but its value is "CommandUpdateAndDownload", following
     * the command pattern of this group.
     */
    public static final String ConnectServiceCommandUpdateAndDownloadExtra = "si.torvenia.senseview.CommandUpdateAndDownload";
    public static final String ConnectServiceCommandDownloadService = "si.torvenia.senseview.CommandDownloadService";
    public static final String ConnectServiceCommandSensorsChangedINM = "si.torvenia.senseview.CommandSensorsChangedINM";
    public static final String ConnectServiceCommandSensorsChangedHxM = "si.torvenia.senseview.CommandSensorsChangedHxM";
    /**
     * The value of this command is a prefix of the eight VIM commands after it, and the VIMHXM
     * value is a prefix of VIMHXM1 to VIMHXM4, so these commands must be matched as whole strings.
     */
    public static final String ConnectServiceCommandSensorsChangedVIM = "si.torvenia.senseview.CommandSensorsChangedVIM";
    public static final String ConnectServiceCommandSensorsChangedVIMHXM = "si.torvenia.senseview.CommandSensorsChangedVIMHXM";
    public static final String ConnectServiceCommandSensorsChangedVIMHXM1 = "si.torvenia.senseview.CommandSensorsChangedVIMHXM1";
    public static final String ConnectServiceCommandSensorsChangedVIMHXM2 = "si.torvenia.senseview.CommandSensorsChangedVIMHXM2";
    public static final String ConnectServiceCommandSensorsChangedVIMHXM3 = "si.torvenia.senseview.CommandSensorsChangedVIMHXM3";
    public static final String ConnectServiceCommandSensorsChangedVIMHXM4 = "si.torvenia.senseview.CommandSensorsChangedVIMHXM4";
    public static final String ConnectServiceCommandSensorsChangedVIMSDR = "si.torvenia.senseview.CommandSensorsChangedVIMSDR";
    public static final String ConnectServiceCommandSensorsChangedVIMAND = "si.torvenia.senseview.CommandSensorsChangedVIMAND";
    public static final String ConnectServiceCommandSensorsChangedVIMTI = "si.torvenia.senseview.CommandSensorsChangedVIMTI";
    public static final String ConnectServiceCommandSensorsChangedVIMOBD = "si.torvenia.senseview.CommandSensorsChangedVIMOBD";
    /**
     * This value, "CommandStopServices", differs from ManagerCommandStopServices further down, so
     * stopping through the connect service and through the manager uses two distinct strings.
     */
    public static final String ConnectServiceCommandStopServices = "si.torvenia.senseview.CommandStopServices";
    public static final String ConnectServiceCommandSetTime = "si.torvenia.senseview.CommandSetTime";
    public static final String ConnectServiceCommandUpdateServices = "si.torvenia.senseview.CommandUpdateServices";

    /**
     * The connected, disconnected and connection-failed commands share the "Command" prefix of
     * this group, not the ConnectServiceStatus key above.
     */
    public static final String ConnectServiceCommandConnected = "si.torvenia.senseview.CommandConnected";
    public static final String ConnectServiceCommandDisconnected = "si.torvenia.senseview.CommandDisconnected";
    public static final String ConnectServiceCommandConnectionFailed = "si.torvenia.senseview.CommandConnectionFailed";

    /**
     * Each stop value is "si.torvenia.senseview.ConnectServiceCommandStopService" plus a device
     * code. That makes the ConnectServiceCommand value a prefix of all of them, so a prefix test
     * on ConnectServiceCommand would match every stop command.
     */
    public static final String ConnectServiceCommandStopServiceZ1H = "si.torvenia.senseview.ConnectServiceCommandStopServiceZ1H";
    public static final String ConnectServiceCommandStopServiceZ2H = "si.torvenia.senseview.ConnectServiceCommandStopServiceZ2H";
    public static final String ConnectServiceCommandStopServiceZ3H = "si.torvenia.senseview.ConnectServiceCommandStopServiceZ3H";
    public static final String ConnectServiceCommandStopServiceZ4H = "si.torvenia.senseview.ConnectServiceCommandStopServiceZ4H";
    public static final String ConnectServiceCommandStopServiceL1H = "si.torvenia.senseview.ConnectServiceCommandStopServiceL1H";
    public static final String ConnectServiceCommandStopServiceL2H = "si.torvenia.senseview.ConnectServiceCommandStopServiceL2H";
    public static final String ConnectServiceCommandStopServiceL3H = "si.torvenia.senseview.ConnectServiceCommandStopServiceL3H";
    public static final String ConnectServiceCommandStopServiceL4H = "si.torvenia.senseview.ConnectServiceCommandStopServiceL4H";
    /**
     * This stop code is "BioHarness3", while the sensors-changed command for the same device uses
     * "BH3", so the two suffixes are not interchangeable.
     */
    public static final String ConnectServiceCommandStopServiceBioHarness3 = "si.torvenia.senseview.ConnectServiceCommandStopServiceBioHarness3";
    public static final String ConnectServiceCommandStopServiceVCH = "si.torvenia.senseview.ConnectServiceCommandStopServiceVCH";
    public static final String ConnectServiceCommandStopServiceA39 = "si.torvenia.senseview.ConnectServiceCommandStopServiceA39";
    public static final String ConnectServiceCommandStopServiceAndroid = "si.torvenia.senseview.ConnectServiceCommandStopServiceAndroid";
    public static final String ConnectServiceCommandStopServiceLEH = "si.torvenia.senseview.ConnectServiceCommandStopServiceLEH";
    public static final String ConnectServiceCommandStopServiceTIS = "si.torvenia.senseview.ConnectServiceCommandStopServiceTIS";
    public static final String ConnectServiceCommandStopServiceSDR = "si.torvenia.senseview.ConnectServiceCommandStopServiceSDR";
    public static final String ConnectServiceCommandStopServiceMYT = "si.torvenia.senseview.ConnectServiceCommandStopServiceMYT";
    public static final String ConnectServiceCommandStopServiceOBD = "si.torvenia.senseview.ConnectServiceCommandStopServiceOBD";
    public static final String ConnectServiceCommandStopServiceSFD = "si.torvenia.senseview.ConnectServiceCommandStopServiceSFD";
    public static final String ConnectServiceCommandStopServiceFitbit = "si.torvenia.senseview.ConnectServiceCommandStopServiceFitbit";
    public static final String ConnectServiceCommandStopServiceMGH = "si.torvenia.senseview.ConnectServiceCommandStopServiceMGH";
    public static final String ConnectServiceCommandStopServiceINM = "si.torvenia.senseview.ConnectServiceCommandStopServiceINM";
    public static final String ConnectServiceCommandStopServiceHxM = "si.torvenia.senseview.ConnectServiceCommandStopServiceHxM";
    /**
     * This stop command goes with the "SERVER" category but spells its code "ServerData".
     */
    public static final String ConnectServiceCommandStopServiceServerData = "si.torvenia.senseview.ConnectServiceCommandStopServiceServerData";
    /**
     * As with the sensors-changed commands, the plain VIM stop value is a prefix of the eight VIM
     * stop values after it.
     */
    public static final String ConnectServiceCommandStopServiceVIM = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIM";
    public static final String ConnectServiceCommandStopServiceVIMHXM = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM";
    public static final String ConnectServiceCommandStopServiceVIMHXM1 = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM1";
    public static final String ConnectServiceCommandStopServiceVIMHXM2 = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM2";
    public static final String ConnectServiceCommandStopServiceVIMHXM3 = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM3";
    public static final String ConnectServiceCommandStopServiceVIMHXM4 = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM4";
    public static final String ConnectServiceCommandStopServiceVIMSDR = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMSDR";
    public static final String ConnectServiceCommandStopServiceVIMAND = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMAND";
    public static final String ConnectServiceCommandStopServiceVIMTI = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMTI";
    public static final String ConnectServiceCommandStopServiceVIMOBD = "si.torvenia.senseview.ConnectServiceCommandStopServiceVIMOBD";

    // SETUP EXTRAS

    public static final String ConnectServiceSetupBroadcast = "si.torvenia.senseview.ConnectServiceSetupBroadcast";
    /**
     * The three setup values share "ConnectServiceSetup" and differ only in the last word,
     * Broadcast, DB or SEND.
     */
    public static final String ConnectServiceSetupDB = "si.torvenia.senseview.ConnectServiceSetupDB";
    public static final String ConnectServiceSetupSEND = "si.torvenia.senseview.ConnectServiceSetupSEND";


    // INTENTS / BROADCAST RECEIVE / COMMANDS

    public static final String ConnectServiceCommand = "si.torvenia.senseview.ConnectServiceCommand";
    /**
     * The value of ConnectServiceCommand, declared just above, is a prefix of this one, so the two
     * keys must be compared whole.
     */
    public static final String ConnectServiceCommandType = "si.torvenia.senseview.ConnectServiceCommandType";


    // BROADCASTS

    public static final String DataA39HRM = "si.torvenia.senseview.DataA39HRM";
    /**
     * These fourteen A39 broadcast names all begin with "si.torvenia.senseview.DataA39".
     * DataA39HRM is itself a prefix of DataA39HRMHR, DataA39HRMRR and DataA39HRMCD, so a receiver
     * must compare names in full.
     */
    public static final String DataA39HRA = "si.torvenia.senseview.DataA39HRA";
    public static final String DataA39SUMMA = "si.torvenia.senseview.DataA39SUMMA";
    public static final String DataA39SUMTI = "si.torvenia.senseview.DataA39SUMTI";
    public static final String DataA39SUMAV = "si.torvenia.senseview.DataA39SUMAV";
    public static final String DataA39BAT = "si.torvenia.senseview.DataA39BAT";
    public static final String DataA39WRKSR = "si.torvenia.senseview.DataA39WRKSR";
    public static final String DataA39WRKWP = "si.torvenia.senseview.DataA39WRKWP";
    public static final String DataA39WRKST = "si.torvenia.senseview.DataA39WRKST";
    public static final String DataA39WRKCA = "si.torvenia.senseview.DataA39WRKCA";
    public static final String DataA39WRKPO = "si.torvenia.senseview.DataA39WRKPO";
    public static final String DataA39HRMHR = "si.torvenia.senseview.DataA39HRMHR";
    public static final String DataA39HRMRR = "si.torvenia.senseview.DataA39HRMRR";
    public static final String DataA39HRMCD = "si.torvenia.senseview.DataA39HRMCD";

    /**
     * Each numbered slot has nine names. DataZ1HHSD is a prefix of the six HSD names after it, and
     * DataZ1H is a prefix of all nine, including the two VIM names.
     */
    public static final String DataZ1HHSD = "si.torvenia.senseview.DataZ1HHSD";
    public static final String DataZ1HHSDHR = "si.torvenia.senseview.DataZ1HHSDHR";
    public static final String DataZ1HHSDRR = "si.torvenia.senseview.DataZ1HHSDRR";
    public static final String DataZ1HHSDSP = "si.torvenia.senseview.DataZ1HHSDSP";
    public static final String DataZ1HHSDDI = "si.torvenia.senseview.DataZ1HHSDDI";
    public static final String DataZ1HHSDBC = "si.torvenia.senseview.DataZ1HHSDBC";
    public static final String DataZ1HHSDST = "si.torvenia.senseview.DataZ1HHSDST";
    /**
     * The VIM names sit inside the same slot prefix as the HSD names, so a test for "DataZ1H"
     * catches both kinds.
     */
    public static final String DataZ1HVIMDI = "si.torvenia.senseview.DataZ1HVIMDI";
    public static final String DataZ1HVIMSP = "si.torvenia.senseview.DataZ1HVIMSP";

    public static final String DataZ2HHSD = "si.torvenia.senseview.DataZ2HHSD";
    public static final String DataZ2HHSDHR = "si.torvenia.senseview.DataZ2HHSDHR";
    public static final String DataZ2HHSDRR = "si.torvenia.senseview.DataZ2HHSDRR";
    public static final String DataZ2HHSDSP = "si.torvenia.senseview.DataZ2HHSDSP";
    public static final String DataZ2HHSDDI = "si.torvenia.senseview.DataZ2HHSDDI";
    public static final String DataZ2HHSDBC = "si.torvenia.senseview.DataZ2HHSDBC";
    public static final String DataZ2HHSDST = "si.torvenia.senseview.DataZ2HHSDST";
    public static final String DataZ2HVIMDI = "si.torvenia.senseview.DataZ2HVIMDI";
    public static final String DataZ2HVIMSP = "si.torvenia.senseview.DataZ2HVIMSP";

    public static final String DataZ3HHSD = "si.torvenia.senseview.DataZ3HHSD";
    public static final String DataZ3HHSDHR = "si.torvenia.senseview.DataZ3HHSDHR";
    public static final String DataZ3HHSDRR = "si.torvenia.senseview.DataZ3HHSDRR";
    public static final String DataZ3HHSDSP = "si.torvenia.senseview.DataZ3HHSDSP";
    public static final String DataZ3HHSDDI = "si.torvenia.senseview.DataZ3HHSDDI";
    public static final String DataZ3HHSDBC = "si.torvenia.senseview.DataZ3HHSDBC";
    public static final String DataZ3HHSDST = "si.torvenia.senseview.DataZ3HHSDST";
    public static final String DataZ3HVIMDI = "si.torvenia.senseview.DataZ3HVIMDI";
    public static final String DataZ3HVIMSP = "si.torvenia.senseview.DataZ3HVIMSP";

    public static final String DataZ4HHSD = "si.torvenia.senseview.DataZ4HHSD";
    public static final String DataZ4HHSDHR = "si.torvenia.senseview.DataZ4HHSDHR";
    public static final String DataZ4HHSDRR = "si.torvenia.senseview.DataZ4HHSDRR";
    public static final String DataZ4HHSDSP = "si.torvenia.senseview.DataZ4HHSDSP";
    public static final String DataZ4HHSDDI = "si.torvenia.senseview.DataZ4HHSDDI";
    public static final String DataZ4HHSDBC = "si.torvenia.senseview.DataZ4HHSDBC";
    public static final String DataZ4HHSDST = "si.torvenia.senseview.DataZ4HHSDST";
    public static final String DataZ4HVIMDI = "si.torvenia.senseview.DataZ4HVIMDI";
    public static final String DataZ4HVIMSP = "si.torvenia.senseview.DataZ4HVIMSP";

    /**
     * Each of the four heart-rate slots has just two broadcast names, ending in HRM and BAT,
     * tagged with the slot's category code L1H to L4H.
     */
    public static final String DataL1HHRM = "si.torvenia.senseview.DataL1HHRM";
    public static final String DataL1HBAT = "si.torvenia.senseview.DataL1HBAT";
    public static final String DataL2HHRM = "si.torvenia.senseview.DataL2HHRM";
    public static final String DataL2HBAT = "si.torvenia.senseview.DataL2HBAT";
    public static final String DataL3HHRM = "si.torvenia.senseview.DataL3HHRM";
    public static final String DataL3HBAT = "si.torvenia.senseview.DataL3HBAT";
    public static final String DataL4HHRM = "si.torvenia.senseview.DataL4HHRM";
    public static final String DataL4HBAT = "si.torvenia.senseview.DataL4HBAT";

    /**
     * The nine names differ only in their last digit, 1 to 9; none is a prefix of another, since
     * no tenth name exists.
     */
    public static final String DataSFDECGC1 = "si.torvenia.senseview.DataSFDECGC1";
    public static final String DataSFDECGC2 = "si.torvenia.senseview.DataSFDECGC2";
    public static final String DataSFDECGC3 = "si.torvenia.senseview.DataSFDECGC3";
    public static final String DataSFDECGC4 = "si.torvenia.senseview.DataSFDECGC4";
    public static final String DataSFDECGC5 = "si.torvenia.senseview.DataSFDECGC5";
    public static final String DataSFDECGC6 = "si.torvenia.senseview.DataSFDECGC6";
    public static final String DataSFDECGC7 = "si.torvenia.senseview.DataSFDECGC7";
    public static final String DataSFDECGC8 = "si.torvenia.senseview.DataSFDECGC8";
    public static final String DataSFDECGC9 = "si.torvenia.senseview.DataSFDECGC9";

    /**
     * These keys carry payloads inside the Data broadcasts. DataArrayExtra and Data2ArrayExtra are
     * distinct keys, and TimeStampArrayExtra and TimeStampIsArrayExtra are separate from the
     * single TimeStampExtra below.
     */
    public static final String DataArrayExtra = "si.torvenia.senseview.DataArrayExtra";
    public static final String Data2ArrayExtra = "si.torvenia.senseview.Data2ArrayExtra";
    public static final String TimeStampArrayExtra = "si.torvenia.senseview.TimeStampArrayExtra";
    /**
     * This key differs from TimeStampArrayExtra by the extra "Is", so the two cannot be swapped.
     */
    public static final String TimeStampIsArrayExtra = "si.torvenia.senseview.TimeStampIsArrayExtra";

    /**
     * This value is a prefix of every other "si.torvenia.senseview.Data..." name in this class.
     * Matching must be exact, because a prefix test would also catch all the broadcasts above.
     */
    public static final String Data = "si.torvenia.senseview.Data";
    /**
     * TimeStampExtra and ValueExtra are the single-value keys, alongside the array keys above.
     */
    public static final String TimeStampExtra = "si.torvenia.senseview.TimeStampExtra";

    public static final String ValueExtra = "si.torvenia.senseview.ValueExtra";

    /**
     * FilterByTimeExtra and its From and To keys are three separate extras.
     */
    public static final String FilterByTimeExtra = "si.torvenia.senseview.FilterByTime";
    public static final String FilterByTimeFromExtra = "si.torvenia.senseview.FilterByTimeFrom";
    public static final String FilterByTimeToExtra = "si.torvenia.senseview.FilterByTimeTo";
    public static final String DatabaseExtra = "si.torvenia.senseview.DatabaseExtra";
    public static final String FileDirExtra = "si.torvenia.senseview.FileDirExtra";

    /**
     * ShowNewestDataExtra is one more option key, separate from the filter keys above.
     */
    public static final String ShowNewestDataExtra = "si.torvenia.senseview.ShowNewestData";


    /**
     * This is a literal, not counted from the SENSOR_CATEGORY_ constants, so adding or removing a
     * category leaves it unchanged.
     */
    public static final int NUMBER_OF_SENSOR_CATEGORIES = 22;

    /**
     * This is a single name with no path separator, so it only becomes a location once code joins
     * it to a parent directory.
     */
    public static final String ApplicationHomeDir = "SenseView";

    // COLORS
    public static final int BUTTON_BORDER_DESELECTED_DARK = 0xFF7F7F7F;
    /**
     * Both values are ARGB color ints in the Android style: the top byte 0xFF makes them fully
     * opaque, and the dark one has equal red, green and blue of 0x7F.
     */
    public static final int BUTTON_BORDER_DESELECTED_LIGHT = 0xFFA6A6B8;
    /**
     * This is the one field in the class that is not final. It starts as the dark border color,
     * any code can reassign it to the light one at runtime, and because it is not a compile-time
     * constant, readers see the current value.
     */
    public static int BUTTON_BORDER_DESELECTED = BUTTON_BORDER_DESELECTED_DARK;

    // SERVER

    public static final String ipiuServerIp = "203.0.113.10";
    /**
     * The host, port and path are separate constants; the port is the int 8888, so code that
     * builds the endpoint has to join the three pieces.
     */
    public static final int ipiuPort = 8888;
    /**
     * The path has no leading slash, so whatever joins it to host and port has to add the
     * separator.
     */
    public static final String ipiuServlet = "Pch/gateway/entrypoint";

    // ACTIVATION VALUES

    public static final int ACTIVATION_NONE = 0;
    /**
     * The activation states are the ints 0, 1 and 2, with ACTIVATION_NONE as 0.
     */
    public static final int ACTIVATION_SENT = 1;
    public static final int ACTIVATION_DONE = 2;

    /**
     * ACTIVATION_STATUS and the code and address keys below are short names without the package
     * prefix, and all five differ from one another.
     */
    public static final String ACTIVATION_STATUS = "app_as";
    /**
     * ACTIVATION_NO_CODE is a fixed text containing a space; a stored code is tested against it by
     * string equality.
     */
    public static final String ACTIVATION_NO_CODE = "NO CODE";
    public static final String ACTIVATION_MAIL_URL = "http://www.invite-server.example/sendinvite.php";

    /**
     * The codes and addresses come in numbered pairs, 1 and 2, each with its own key.
     */
    public static final String ACTIVATION_CODE1 = "app_c1";
    public static final String ACTIVATION_CODE2 = "app_c2";
    public static final String ACTIVATION_ADDRESS1 = "app_a1";
    public static final String ACTIVATION_ADDRESS2 = "app_a2";

    public static final int SENSOR_CHOOSER_NEW_CHOICE = 90001;

    // ALERTS

    public static final String INSTALL_ALERTS_SERVICE = "INSTALL_ALERTS_SERVICE";
    /**
     * -1 lies outside the usual non-negative indices, which lets it mark the absence of an alert
     * without clashing with a real one.
     */
    public static final int ALERTS_NO_ALERT = -1;

    // APPLICATION EVENTS

    public static final int APPLICATION_EVENT_STOP_SESSION = 0;
    /**
     * The two event codes are 0 for stopping and 1 for starting a session.
     */
    public static final int APPLICATION_EVENT_START_SESSION = 1;

    // APP MODES
    public static final int APPMODE_NORMAL = 0;
    /**
     * APPMODE_UNKNOWN is -1, outside the 0 and 1 of the two real modes, so it cannot be confused
     * with either.
     */
    public static final int APPMODE_INVISIBLECARE = 1;
    public static final int APPMODE_UNKNOWN = -1;

    // STORE MODE
    public static final String STORE_MODE = "GOOGLE";
    /**
     * These action and preference names share the package prefix, so they stay distinct from other
     * apps' names.
     */
    public static final String alertUserToUpdateAction = "si.torvenia.senseview.alertuser";
    public static final String startServiceCheckAction = "si.torvenia.senseview.startservicecheck";
    public static final String lastReminderToRatePreference = "si.torvenia.senseview.lastReminder";
    public static final String reminderToRateAllowedPreference = "si.torvenia.senseview.reminderAllowed";
    /**
     * numberOfAppStartsPreference is the key for a start count, and nrOfStartsBeforeReminder is
     * the threshold 10 that goes with it.
     */
    public static final String numberOfAppStartsPreference = "si.torvenia.senseview.nrAppStarts";
    public static final int nrOfStartsBeforeReminder = 10;

    // MANAGER SERVICE

    public static final String ManagerCommandGetState = "si.torvenia.senseview.ManagerCommandGetState";
    /**
     * The manager command values begin "si.torvenia.senseview.ManagerCommand", apart from the
     * connect service commands, so the two services' commands cannot collide.
     */
    public static final String ManagerCommandWidgetStartStopServices = "si.torvenia.senseview.ManagerCommandWidgetStartStopServices";
    public static final String ManagerCommandStopServices = "si.torvenia.senseview.ManagerCommandStopServices";
    public static final String ManagerCommandStartServices = "si.torvenia.senseview.ManagerCommandStartServices";
    public static final String ManagerCommandFitbitAuthorized = "si.torvenia.senseview.ManagerCommandFitbitAuthorized";
    public static final String ManagerCommandCancelUpdateNotification = "si.torvenia.senseview.ManagerCommandCancelUpdateNotification";
    /**
     * This value is a prefix of ManagerServiceStateStartServices near the top of the class, so the
     * two must be matched as whole strings.
     */
    public static final String ManagerServiceState = "si.torvenia.senseview.ManagerServiceState";
    public static final String ManagerCategoryClickedExtra = "si.torvenia.senseview.ManagerCategoryClickedExtra";

    /**
     * The five updater keys share "ManagerServiceUpdater" and differ only in the last word:
     * Action, PackageName, Title, FilePath or Version.
     */
    public static final String ManagerServiceUpdaterAction = "si.torvenia.senseview.ManagerServiceUpdaterAction";
    public static final String ManagerServiceUpdaterPackageName = "si.torvenia.senseview.ManagerServiceUpdaterPackageName";
    public static final String ManagerServiceUpdaterTitle = "si.torvenia.senseview.ManagerServiceUpdaterTitle";
    public static final String ManagerServiceUpdaterFilePath = "si.torvenia.senseview.ManagerServiceUpdaterFilePath";
    public static final String ManagerServiceUpdaterVersion = "si.torvenia.senseview.ManagerServiceUpdaterVersion";

    /**
     * With the only constructor private, no other class can create an instance or extend this one,
     * which leaves the static fields as the whole interface.
     */
    private ServiceConstants() {}
}
