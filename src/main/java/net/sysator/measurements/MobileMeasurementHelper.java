/*
 * Turns the cells the phone can see into a JSON array string. getCellInformations gets the
 * CellInfo list: directly on Android 9 and older, and on newer versions through an asynchronous
 * update request that it waits on for up to 250 ms. For each cell it stores type, registration,
 * connection status and a wall-clock timestamp. The cell's identity and signal-strength objects
 * are flattened by reflection: mapParametersFromObject calls each public no-argument getter, uses
 * a snake-case key, and recurses into lists, arrays and nested objects. JSON, permission, security
 * and wait failures yield "[]".
 */
package net.sysator.measurements;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileMeasurementHelper {

    /**
     * Collects every public method whose name contains "get" anywhere and that takes no arguments.
     * Because getMethods is used, inherited methods are included. getClass is excluded so the
     * Class object is not mapped as a nested entry.
     */
    private static List<Method> getAndFilterGetMethods(Object obj){
        List<Method> methods = new ArrayList<Method>();
        Method[] allMethods = obj.getClass().getMethods();

        for(int i = 0; i<allMethods.length;i++) {
            Method method = allMethods[i];
            String methodName = method.getName();

            if (methodName.contains("get") && method.getParameterTypes().length == 0) {
                if (!methodName.equals("getClass"))
                    methods.add(method);
            }
        }
        return methods;
    }

    /**
     * Below API 28 the connection constants do not exist and the result is "". The caller only
     * asks on 28 and above.
     */
    private static String connectionStatusIntToString(int status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            switch (status){
                case CellInfo.CONNECTION_NONE: return "none";
                case CellInfo.CONNECTION_PRIMARY_SERVING: return "primary_serving";
                case CellInfo.CONNECTION_SECONDARY_SERVING: return "secondary_serving";
                default: return "unknown";
            }
        }
        return "";
    }

    /**
     * Example: getMobileNetworkOperator gives MobileNetworkOperator. The loop then yields
     * MobileNetwork_operator, then Mobile_network_operator, and the final lowercasing gives
     * mobile_network_operator. String.replace removes every "get", not only the prefix.
     */
    private static String methodNameToRightFormat(String name) {
        Pattern pattern = Pattern.compile(".+([A-Z]).*");
        String formattedName = name.replace("get", "");

        Matcher matcher = pattern.matcher(formattedName);
        // The greedy pattern picks the last uppercase letter not in first position, so letters are
        // replaced one at a time from right to left until none remain.
        while (matcher.matches()) {
            formattedName = formattedName.substring(0, matcher.start(1)) + "_" + matcher.group(1).toLowerCase() + formattedName.substring(matcher.end(1));
            matcher.reset(formattedName);
        }
        return formattedName.toLowerCase();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JSONArray mapParametersFromIterable(Iterable list) {
        JSONArray result = new JSONArray();

        // Strings, characters, numbers and booleans are stored as they are. Any other element
        // becomes a nested JSON object, so a list of cell objects turns into an array of objects.
        for (Object it : list) {
            if (isPrimitive(it)) {result.put(it); continue;}
            result.put(mapParametersFromObject(it));
        }

        return result;
    }

    private static boolean isPrimitive(Object it) {
        return (it instanceof String) || (it instanceof Character) || (it instanceof Number) || (it instanceof Boolean);
    }

    private static JSONArray mapArray(Object object) {
        // Null and non-array values give null. The caller's put then drops the key.
        if (object == null)
            return null;

        Class classType = object.getClass().getComponentType();

        if (classType == null)
            return null;

        JSONArray result = new JSONArray();

        int length = java.lang.reflect.Array.getLength(object);

        // Primitive, String, Character, Boolean and direct Number subclass components are copied
        // element by element, with Array.get boxing primitives. For example, int[] {3, 7} becomes
        // [3,7].
        if (classType.isPrimitive() ||
                classType.getSuperclass() == Number.class ||
                classType == String.class ||
                classType == Character.class ||
                classType == Boolean.class) {

            for (int i = 0; i < length; i++) {
                result.put(java.lang.reflect.Array.get(object, i));
            }
        }
        else {
            for (int i = 0; i < length; i++) {
                result.put(mapParametersFromObject(java.lang.reflect.Array.get(object, i)));
            }
        }

        return result;
    }

    /**
     * Builds one key per getter and picks the branch from the getter's declared return type. A
     * getter that throws or cannot be called is skipped. One that returns null adds no key,
     * because org.json's put removes a key when given null.
     */
    private static JSONObject mapParametersFromObject(Object object) {
        if (object == null)
            return null;

        JSONObject propertyObject = new JSONObject();
        List<Method> methods = getAndFilterGetMethods(object);

        try {
            for(int i = 0; i < methods.size(); i++) {
                Method method = methods.get(i);
                String name = methodNameToRightFormat(method.getName());
                Class type = method.getReturnType();

                if (type == List.class || type == Set.class) {
                    try {
                        propertyObject.put(name, mapParametersFromIterable((Iterable) method.invoke(object)));
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) { }
                    continue;
                }

                if (type.isArray()) {
                    try {
                        propertyObject.put(name, mapArray(method.invoke(object)));
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | JSONException ignored) { }
                    continue;
                }

                // Only these declared return types, numbers boxed or not among them, are stored as
                // plain values. Every other type goes to the recursive branch below.
                if (type == int.class || type == long.class || type == float.class || type == double.class || Number.class.isAssignableFrom(type)
                        || type == CharSequence.class || type == String.class || type == boolean.class) {
                    try {
                        // A NaN or infinite double makes put throw JSONException here. That
                        // reaches the outer catch, and the whole object becomes null.
                        propertyObject.put(name, method.invoke(object));
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) { }
                    continue;
                }

                try {
                    // Every other return type is scanned recursively for getters, so a nested
                    // object becomes a nested JSON object.
                    propertyObject.put(name, mapParametersFromObject(method.invoke(object)));
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) { }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return propertyObject;
    }

    /**
     * Returns identity, signal strength and type label in slots 0, 1 and 2. For a CellInfo subtype
     * that no check matches, all three stay null, so that cell's entry gets no cell_type,
     * cell_identity or cell_signal_strength key.
     */
    private static Object[] extractCellIdentityAndStrength(CellInfo info) {
        Object[] out = new Object[3];
        if (info instanceof CellInfoLte) {
            CellInfoLte infoLte = (CellInfoLte) info;
            out[0] = infoLte.getCellIdentity();
            out[1] = infoLte.getCellSignalStrength();
            out[2] = "lte";
            return out;
        }
        else if (info instanceof CellInfoCdma) {
            CellInfoCdma infoCdma = (CellInfoCdma) info;
            out[0] = infoCdma.getCellIdentity();
            out[1] = infoCdma.getCellSignalStrength();
            out[2] = "cdma";
            return out;
        }
        else if (info instanceof CellInfoGsm) {
            CellInfoGsm infoGsm = (CellInfoGsm) info;
            out[0] = infoGsm.getCellIdentity();
            out[1] = infoGsm.getCellSignalStrength();
            out[2] = "gsm";
            return out;
        }
        else if (info instanceof CellInfoWcdma) {
            CellInfoWcdma infoWcdma = (CellInfoWcdma) info;
            out[0] = infoWcdma.getCellIdentity();
            out[1] = infoWcdma.getCellSignalStrength();
            out[2] = "wcdma";
            return out;
        }
        // CellInfoNr and CellInfoTdscdma exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (info instanceof CellInfoNr) {
                CellInfoNr infoNr = (CellInfoNr) info;
                out[0] = infoNr.getCellIdentity();
                out[1] = infoNr.getCellSignalStrength();
                out[2] = "nr";
                return out;
            }
            else if (info instanceof CellInfoTdscdma) {
                CellInfoTdscdma infoTdscdma = (CellInfoTdscdma) info;
                out[0] = infoTdscdma.getCellIdentity();
                out[1] = infoTdscdma.getCellSignalStrength();
                out[2] = "tdscdma";
                return out;
            }
        }

        return out;
    }

    /**
     * Cell queries need location permission. A missing grant either returns "[]" at the explicit
     * check or shows up as the SecurityException caught below.
     */
    @SuppressLint("MissingPermission")
    public static String getCellInformations(Context context) {
        JSONArray jsonArray = new JSONArray();
        List<CellInfo> list;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Up to API 28 getAllCellInfo answers synchronously and can return null, which is
            // reported as an empty array.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                list = telephonyManager.getAllCellInfo();
                if (list == null)
                    return "[]";
            } else {
                final List<CellInfo> cellInfoArrayList = new ArrayList<>();
                final CompletableFuture<List<CellInfo>> cellInfoListFuture = new CompletableFuture<>();

                //Callback
                TelephonyManager.CellInfoCallback cb = new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(@NonNull List<CellInfo> cellInfos) {
                        // Copies the delivered cells and completes the future, which releases the
                        // waiting get below.
                        for (int i = 0; i < cellInfos.size(); ++i) {
                            cellInfoArrayList.add(cellInfos.get(i));
                        }
                        cellInfoListFuture.complete(cellInfoArrayList);
                    }
                };

                // The callback runs on this executor's thread, and the future hands the list back
                // to the caller. The thread starts with the request and ends at shutdown below.
                ExecutorService executor = Executors.newSingleThreadExecutor();

                // Without fine location permission, no update is requested and the result is "[]".
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return "[]";
                }

                telephonyManager.requestCellInfoUpdate(executor, cb);
                try {
                    // A callback arriving after the timeout is refused by the executor, which is
                    // shut down by then, so its thread ends.
                    list = cellInfoListFuture.get(250, TimeUnit.MILLISECONDS); // block at most 0.25 seconds
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    return "[]";
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return "[]";
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    return "[]";
                } finally {
                    executor.shutdown();
                }
            }
            // Wall-clock time minus time since boot gives the wall-clock moment of boot. For
            // example, with currentTimeMillis 5,000,000 and elapsedRealtime 2,000,000, a cell
            // stamped 1,900,000 ms after boot becomes 4,900,000.
            long correction = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            for (int i = 0; i < list.size(); ++i) {
                CellInfo info = list.get(i);
                JSONObject genericJSON = new JSONObject();
                Object[] idAndStrength = extractCellIdentityAndStrength(info);

                Object id = idAndStrength[0];
                Object strength = idAndStrength[1];

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    genericJSON.put("cell_connection_status", connectionStatusIntToString(info.getCellConnectionStatus()));

                // From API 30 the timestamp is already in milliseconds since boot. Older versions
                // give nanoseconds, so 1,900,000,000,000 ns becomes 1,900,000 ms.
                long time = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? info.getTimestampMillis() : info.getTimeStamp() / 1000000;
                genericJSON.put("timestamp", time + correction);
                genericJSON.put("is_registered", info.isRegistered());
                genericJSON.put("cell_type", idAndStrength[2]);

                JSONObject cellIdentity = mapParametersFromObject(id);
                JSONObject cellSignalStrength = mapParametersFromObject(strength);

                genericJSON.put("cell_identity", cellIdentity);
                genericJSON.put("cell_signal_strength", cellSignalStrength);

                jsonArray.put(genericJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "[]";
        } catch (SecurityException e) {
            e.printStackTrace();
            return "[]";
        }

        // An empty cell list also gives "[]", the same string the failure paths return.
        return jsonArray.toString();
    }
}
