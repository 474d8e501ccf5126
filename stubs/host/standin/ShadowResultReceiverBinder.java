// Stand-in for Android's binder delivery of a ResultReceiver's result. An app gets another app's
// ResultReceiver as a copy made through a Parcel, whose send() hands the result over the binder to
// the original receiver. Robolectric's own ShadowResultReceiver instead calls onReceiveResult on the
// copy itself (the empty base method), so the result is lost; registered in its place, this empty
// shadow lets ResultReceiver's real code run.
package standin;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class ShadowResultReceiverBinder {
}
