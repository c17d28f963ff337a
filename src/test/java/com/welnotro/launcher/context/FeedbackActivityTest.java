package com.welnotro.launcher.context;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotro.appwidgets.Host;
import com.welnotro.launcher.R;
import com.welnotro.store.StoreClientTest;
import com.welnotro.stubs.StoreServer;

/** Feedback, as the menu and the settings start it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = StoreClientTest.startServer();
		Host.startLauncher();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void send(FeedbackActivity f, String text) {
		((EditText) f.findViewById(R.id.feedback_content)).setText(text);
		f.findViewById(R.id.feedback_button_sure).performClick();
	}

	@Test
	public void sendingStoresItOnTheServerAndPastFeedbackShowsWithItsReply() throws Exception {
		final FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Blank content is refused with a toast before anything is sent.
		send(f, "   ");
		assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());
		send(f, "图标太小了");
		final LinearLayout records = (LinearLayout) f.findViewById(R.id.feedback_record);
		Host.await(() -> records.getChildCount() == 1);
		assertEquals("感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
		assertEquals("图标太小了", ((TextView) records.getChildAt(0).findViewById(R.id.my_back)).getText().toString());
		// A new record has no reply yet, so its reply view stays gone.
		assertEquals(View.GONE, records.getChildAt(0).findViewById(R.id.reback_view).getVisibility());

		// The server attaches a reply to the feedback filed under Host.IMEI; a fresh activity
		// lists the past records and shows that reply.
		server.reply(Host.IMEI, "下个版本可以调大图标");
		final FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		final LinearLayout past = (LinearLayout) again.findViewById(R.id.feedback_record);
		Host.await(() -> past.getChildCount() == 1);
		assertEquals(View.VISIBLE, past.getChildAt(0).findViewById(R.id.reback_view).getVisibility());
		assertEquals("下个版本可以调大图标", ((TextView) past.getChildAt(0).findViewById(R.id.record_back)).getText().toString());
	}

	@Test
	public void noServerAndNoNetworkGetTheirMessages() throws Exception {
		server.stop();
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		send(f, "图标太小了");
		// With the server stopped, sending ends in the no-server toast, which is awaited because
		// it arrives later.
		Host.await(() -> "无法连接服务器，请检查你的网络".equals(ShadowToast.getTextOfLatestToast()));

		ConnectivityManager cm = (ConnectivityManager) f.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the activity warns as it starts and shows the tixing view.
		shadowOf(cm).setActiveNetworkInfo(null);
		f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("请连接好网络", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, f.findViewById(R.id.tixing).getVisibility());
		// Clearing the toasts proves that the next toast comes from send and not from the start.
		ShadowToast.reset();
		send(f, "图标太小了");
		assertEquals("请连接好网络", ShadowToast.getTextOfLatestToast());
	}
}
