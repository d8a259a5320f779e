/*
 * Builds Android intents that point back into the app's UI or its playback service.
 * getBundledIntent picks the target activity from the handset package name held by
 * ApplicationInterfaceUtils and from which activities SystemInformation reports as running. The
 * getStartupIntent variants then copy extras onto that choice. getNotificationIntent wraps a
 * service intent in a PendingIntent. addIntentParams and addBundleParams turn a map of loosely
 * typed values into typed extras. Everything is static and stateless here, but it depends on
 * ApplicationInterfaceUtils having been filled first.
 */
package com.galraro.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplicationUtils {

    /**
     * These suffixes are appended to the handset package name, and the result is loaded with
     * Class.forName. A package "a.b" and ONLINE_HOME_ACTIVITY give the class name
     * "a.b.HomeActivity".
     */
    public static final String RADIO_HOME_ACTIVITY		                = ".RadioHomeActivity";
    public static final String ONLINE_HOME_ACTIVITY		                = ".HomeActivity";
    public static final String OFFLINE_HOME_ACTIVITY	                = ".CachedHomeActivity";
    public static final String CACHING_ACTIVITY		= ".CachingActivity";


    /**
     * Action prefixes only; getNotificationIntent appends the current time in milliseconds to make
     * each action distinct.
     */
    public static final String ACTION_CACHING		= "audio_caching";
    public static final String ACTION_PLAYBACK		= "audio_playback";

    /**
     * Returns null when no target activity is found, and no params are added in that case. The map
     * is copied without the "USER" entry, because addUser is false.
     */
    public static Intent getStartupIntent(Context context, Map<String, Object>startupParams, boolean defaultAppUIStartup, boolean caching){
        Intent bundledIntent = getBundledIntent(context, defaultAppUIStartup, caching);

        if (null != bundledIntent){
            bundledIntent = addIntentParams(bundledIntent, startupParams, false);
        }
        return bundledIntent;
    }

    /**
     * Copies every extra of startupIntent onto the chosen intent. A null startupIntent yields the
     * bare target, and a null target is returned as is.
     */
    public static Intent getStartupIntent(Context context, Intent startupIntent, boolean defaultAppUIStartup, boolean caching){
        Intent bundledIntent = getBundledIntent(context, defaultAppUIStartup, caching);

        if (null != bundledIntent && null != startupIntent){
            bundledIntent.putExtras(startupIntent);
        }
        return bundledIntent;
    }

    /**
     * Order of choice: the caching activity when caching is true and it is running; else the
     * offline, online or radio home activity, whichever is running first; else the startup
     * activity, but only when isUserAction is true. If none applies, the result is null. Example:
     * caching=true, CachingActivity not running, HomeActivity running gives package +
     * ".HomeActivity".
     */
    public static Intent getBundledIntent(Context context, boolean isUserAction, boolean caching){
        Intent notifyIntent = null;

        String activityName = null;
        try {
            if (caching){
                if (SystemInformation.isRunning(context, ApplicationInterfaceUtils.getHandsetPackageName() + CACHING_ACTIVITY)){
                    activityName = ApplicationInterfaceUtils.getHandsetPackageName() + CACHING_ACTIVITY;
                    notifyIntent = new Intent(context, Class.forName(activityName));
                    // CLEAR_TOP with SINGLE_TOP brings back an existing instance instead of
                    // stacking a new one. NEW_TASK allows starting from a non-Activity context
                    // such as a service.
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
            }
            // Reached both when caching is false and when the caching activity was not running.
            if (null == notifyIntent){
                if (!Utils.isNull(ApplicationInterfaceUtils.getHandsetPackageName())){
                    // The order of these checks is the priority: if both the offline and online
                    // home activities are running, the offline one wins.
                    if (SystemInformation.isRunning(context, ApplicationInterfaceUtils.getHandsetPackageName() + OFFLINE_HOME_ACTIVITY)){
                        activityName = ApplicationInterfaceUtils.getHandsetPackageName() + OFFLINE_HOME_ACTIVITY;
                        notifyIntent = new Intent(context, Class.forName(activityName));					notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }else if (SystemInformation.isRunning(context, ApplicationInterfaceUtils.getHandsetPackageName() + ONLINE_HOME_ACTIVITY)){
                        activityName = ApplicationInterfaceUtils.getHandsetPackageName() + ONLINE_HOME_ACTIVITY;
                        notifyIntent = new Intent(context, Class.forName(activityName));
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }else if (SystemInformation.isRunning(context, ApplicationInterfaceUtils.getHandsetPackageName() + RADIO_HOME_ACTIVITY)){
                        activityName = ApplicationInterfaceUtils.getHandsetPackageName() + RADIO_HOME_ACTIVITY;
                        notifyIntent = new Intent(context, Class.forName(activityName));
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                }
                // Without a user action, nothing running means null is returned, so no activity is
                // chosen unprompted.
                if (null == notifyIntent && null == notifyIntent && isUserAction &&	!Utils.isNull(ApplicationInterfaceUtils.getStartupActivityName())){
                    activityName = ApplicationInterfaceUtils.getStartupActivityName();
                    Class cls = Class.forName(activityName);
                    notifyIntent = new Intent(context, cls);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
            }
        }catch (Exception e){
            // A failed Class.forName or isRunning call is only logged. notifyIntent is assigned
            // only after forName succeeds, so the value returned is whatever was set before the
            // failure, which is null in every branch.
            e.printStackTrace();
        }

        return notifyIntent;
    }

    /**
     * The intent targets serviceClass directly. Params are copied only for a non-empty map,
     * without the "USER" entry.
     */
    public static PendingIntent getNotificationIntent(Context context, Map<String, Object> parms, boolean caching, Class<?> serviceClass){
        Intent notificationIntent = new Intent(context, serviceClass);

        long time = System.currentTimeMillis();
        if (null != parms && parms.size() > 0){
            notificationIntent = addIntentParams(notificationIntent, parms, false);
        }
        // PendingIntent matching compares the action but not the extras, so a distinct action per
        // call keeps each PendingIntent separate. For example, "audio_caching" + 12345 gives
        // "audio_caching12345". Two calls within the same millisecond with the same caching flag
        // still match each other.
        notificationIntent.setAction((caching ? ACTION_CACHING : ACTION_PLAYBACK) + time);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and its extras are replaced by these.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Writes into and returns the same Intent. A null map becomes an empty one. With addUser,
     * "USER" is put into the caller's own map, so that map is changed. Null values, and values of
     * types not listed below, are skipped silently.
     */
    public static Intent addIntentParams(Intent notificationIntent, Map<String, Object> parms, boolean addUser){
        if (null == parms){
            parms = new HashMap<>();
        }
        if (addUser){
            parms.put("USER", GlobalCache.getCurrentUser());
        }

        ArrayList<?> list;
        Object obj;
        for (Map.Entry<String, Object> entry : parms.entrySet()){

            // Only boxed arrays such as Byte[] or Integer[] are matched here. A primitive byte[]
            // or int[] fits no branch and is dropped, unlike in addBundleParams. char[] is the
            // only primitive array handled.
            if (null != entry.getValue()){
                if (entry.getValue() instanceof String){
                    notificationIntent.putExtra(entry.getKey(), (String) entry.getValue());
                }else if (entry.getValue() instanceof String[]){
                    notificationIntent.putExtra(entry.getKey(), (String[]) entry.getValue());
                }else if (entry.getValue() instanceof Byte){
                    notificationIntent.putExtra(entry.getKey(), (Byte) entry.getValue());
                }else if (entry.getValue() instanceof Byte[]){
                    notificationIntent.putExtra(entry.getKey(), (Byte[]) entry.getValue());
                }else if (entry.getValue() instanceof char[]){
                    notificationIntent.putExtra(entry.getKey(), (char[]) entry.getValue());
                }else if (entry.getValue() instanceof Boolean){
                    notificationIntent.putExtra(entry.getKey(), (Boolean) entry.getValue());
                }else if (entry.getValue() instanceof Boolean[]){
                    notificationIntent.putExtra(entry.getKey(), (Boolean[]) entry.getValue());
                }else if (entry.getValue() instanceof Double){
                    notificationIntent.putExtra(entry.getKey(), (Double) entry.getValue());
                }else if (entry.getValue() instanceof Double[]){
                    notificationIntent.putExtra(entry.getKey(), (Double[]) entry.getValue());
                }else if (entry.getValue() instanceof Float){
                    notificationIntent.putExtra(entry.getKey(), (Float) entry.getValue());
                }else if (entry.getValue() instanceof Float[]){
                    notificationIntent.putExtra(entry.getKey(), (Float[]) entry.getValue());
                }else if (entry.getValue() instanceof Integer){
                    notificationIntent.putExtra(entry.getKey(), (Integer) entry.getValue());
                }else if (entry.getValue() instanceof Integer[]){
                    notificationIntent.putExtra(entry.getKey(), (Integer[]) entry.getValue());
                }else if (entry.getValue() instanceof Long){
                    notificationIntent.putExtra(entry.getKey(), (Long) entry.getValue());
                }else if (entry.getValue() instanceof Long[]){
                    notificationIntent.putExtra(entry.getKey(), (Long[]) entry.getValue());
                }else if (entry.getValue() instanceof Parcelable){
                    notificationIntent.putExtra(entry.getKey(), (Parcelable) entry.getValue());
                }else if (entry.getValue() instanceof Parcelable[]){
                    notificationIntent.putExtra(entry.getKey(), (Parcelable[]) entry.getValue());
                }else if (entry.getValue() instanceof ArrayList<?>){
                    list = (ArrayList<?>) entry.getValue();
                    if (list.size() > 0){
                        obj = list.get(0);
                        if (null != obj){
                            if (obj instanceof String){
                                notificationIntent.putStringArrayListExtra(entry.getKey() , (ArrayList<String>) list);
                            }else if (obj instanceof Parcelable){
                                notificationIntent.putParcelableArrayListExtra(entry.getKey(), (ArrayList<Parcelable>) list);
                            }
                        }
                    }
                }
            }
        }

        return notificationIntent;
    }

    /**
     * Same conversion as addIntentParams, but into the given Bundle, which is filled in place and
     * returned. The same rules apply for a null map, the "USER" entry and skipped values.
     */
    public static Bundle addBundleParams(Bundle bundle, Map<String, Object> parms, boolean addUser){
        if (null == parms){
            parms = new HashMap<>();
        }
        if (addUser){
            parms.put("USER", GlobalCache.getCurrentUser());
        }

        ArrayList<?> list;
        Object obj;
        for (Map.Entry<String, Object> entry : parms.entrySet()){

            if (null != entry.getValue()){
                if (entry.getValue() instanceof String){
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }else if (entry.getValue() instanceof String[]){
                    bundle.putStringArray(entry.getKey(), (String[]) entry.getValue());
                }else if (entry.getValue() instanceof Byte){
                    bundle.putByte(entry.getKey(), (Byte) entry.getValue());
                }else if (entry.getValue() instanceof byte[]){
                    bundle.putByteArray(entry.getKey(), (byte[]) entry.getValue());
                }else if (entry.getValue() instanceof char[]){
                    bundle.putCharArray(entry.getKey(), (char[]) entry.getValue());
                }else if (entry.getValue() instanceof Boolean){
                    bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                }else if (entry.getValue() instanceof boolean[]){
                    bundle.putBooleanArray(entry.getKey(), (boolean[]) entry.getValue());
                }else if (entry.getValue() instanceof Double){
                    bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                }else if (entry.getValue() instanceof double[]){
                    bundle.putDoubleArray(entry.getKey(), (double[]) entry.getValue());
                }else if (entry.getValue() instanceof Float){
                    bundle.putFloat(entry.getKey(), (Float) entry.getValue());
                }else if (entry.getValue() instanceof float[]){
                    bundle.putFloatArray(entry.getKey(), (float[]) entry.getValue());
                }else if (entry.getValue() instanceof Integer){
                    bundle.putInt(entry.getKey(), (Integer) entry.getValue());
                }else if (entry.getValue() instanceof int[]){
                    bundle.putIntArray(entry.getKey(), (int[]) entry.getValue());
                }else if (entry.getValue() instanceof Long){
                    bundle.putLong(entry.getKey(), (Long) entry.getValue());
                }else if (entry.getValue() instanceof long[]){
                    bundle.putLongArray(entry.getKey(), (long[]) entry.getValue());
                }else if (entry.getValue() instanceof Parcelable){
                    bundle.putParcelable(entry.getKey(), (Parcelable) entry.getValue());
                }else if (entry.getValue() instanceof Parcelable[]){
                    bundle.putParcelableArray(entry.getKey(), (Parcelable[]) entry.getValue());
                }else if (entry.getValue() instanceof ArrayList<?>){
                    list = (ArrayList<?>) entry.getValue();
                    if (list.size() > 0){
                        obj = list.get(0);
                        if (null != obj){
                            if (obj instanceof String){
                                bundle.putStringArrayList(entry.getKey() , (ArrayList<String>) list);
                            }else if (obj instanceof Parcelable){
                                bundle.putParcelableArrayList(entry.getKey(), (ArrayList<Parcelable>) list);
                            }
                        }
                    }
                }
            }
        }

        return bundle;
    }
}
