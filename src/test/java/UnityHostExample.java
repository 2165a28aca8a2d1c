import android.app.Activity;

import com.tordetix.Platform;
import com.tordetix.appsflyer.AppsflyerInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part, as Unity's player does, then makes the calls a game makes as it starts.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void gameStarts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		System.out.println("model: " + Platform.getModel());
		System.out.println("serial: " + Platform.getSerial());
		Platform.registerBatteryChange();
		System.out.println("battery: " + Platform.getBatteryLevel() + "%");
		new AppsflyerInterface("exampleDevKey", activity).onActivityCreate();
		System.out.println("attribution started");
	}
}
