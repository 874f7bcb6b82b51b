/*
 * Subclasses must handle success; a failure by default goes through onError to a short toast of
 * the map's msg value, shown as "null" when it is absent.
 */
package network;

import android.content.Context;
import android.util.ArrayMap;
import android.widget.Toast;

public abstract class ResponseCallback {
    public abstract void onSuccess(ArrayMap<String, Object> data);

    public void onFailure(ArrayMap<String, Object> result, Context context) {
        onError(result, context);
    }

    public void onError(ArrayMap<String, Object> result, Context context) {
        Toast.makeText(context, String.valueOf(result.get("msg")), Toast.LENGTH_SHORT).show();
    }
}
