/*
 * Wraps the React Native AsyncStorage module's callback-based multiGet, multiRemove and multiSet
 * as Observables. Each subscription creates its own AsyncStorageModule and emits exactly one
 * value, then completes. None of the three ever emits an error. Nothing reaches storage until the
 * Observable is subscribed.
 */
package com.telrorix.video.beacon;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.entity.VOID;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.reactnativecommunity.asyncstorage.AsyncStorageModule;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Storage {

    private final RNDiceAppContext context;
    public Storage(RNDiceAppContext context) {
        this.context = context;
    }

    /**
     * The callback arguments are read as error then result, and only the second is used. The
     * result must be an array of two-element [key, value] arrays; inner arrays of any other size
     * are skipped. A differently shaped callback gives an empty map rather than an error. For
     * example, [[authToken, "x"]] gives {authToken: "x"}.
     */
    public Observable<Map<String, String>> getKeys(final List<String> keys){
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(this.context.getReactApplicationContext());
            storageModule.multiGet(JavaOnlyArray.from(keys), (Object... args) -> {
                Map<String, String> data = new HashMap<>();
                if (args != null && args.length == 2) {
                    Object result = args[1];
                    if (result instanceof WritableNativeArray) {
                        WritableNativeArray writableArray = (WritableNativeArray)result;
                        for (int i = 0; i < writableArray.size(); i++) {
                            ReadableNativeArray pair = writableArray.getArray(i);
                            if (pair.size() == 2) {
                                String key = pair.getString(0);
                                String value = pair.getString(1);
                                data.put(key, value);
                            }
                        }
                    }
                }
                emitter.onNext(data);
                emitter.onComplete();
            });
        });
    }


    /**
     * Emits once the callback fires, whatever it was passed, so a failed removal looks the same as
     * a successful one.
     */
    public Observable<VOID> removeKeys(final List<String> keys){
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(this.context.getReactApplicationContext());
            storageModule.multiRemove(JavaOnlyArray.from(keys), (callback) -> {
                emitter.onNext(new VOID());
                emitter.onComplete();
            });
        });
    }

    /**
     * Each map entry becomes a [key, value] array, the shape multiSet expects. An empty map sends
     * an empty array. As with removal, the callback's arguments are ignored.
     */
    public Observable<VOID> storeKeys(final Map<String, String> items){
        return Observable.create(emitter -> {
            AsyncStorageModule storageModule = new AsyncStorageModule(this.context.getReactApplicationContext());
            JavaOnlyArray toInsert = new JavaOnlyArray();
            Iterator<Map.Entry<String, String>> it = items.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                JavaOnlyArray oneItem = JavaOnlyArray.from(new ArrayList<>
                        (Arrays.asList(pair.getKey(), pair.getValue())));
               toInsert.pushArray(oneItem);
            }
            storageModule.multiSet(toInsert, (callback) -> {
                emitter.onNext(new VOID());
                emitter.onComplete();
            });
        });
    }

}
