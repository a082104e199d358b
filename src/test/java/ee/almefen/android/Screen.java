package ee.almefen.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.BackendServer;
import com.android.internal.view.menu.MenuBuilder;
import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;

/** What the tests share: the backend stand-in, waiting for the app's background work, signing in, and what a screen shows. */
final class Screen {
	private Screen() {
	}

	/** Starts the backend stand-in (once) and puts it back to its seed data. */
	static void backend() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** Runs the main looper until the condition holds: AsyncTasks and HTTP calls run on real threads. */
	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the call on a worker of its own: the app's io refuses the main thread. */
	static <T> T io(Callable<T> call) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			return worker.submit(call).get();
		} finally {
			worker.shutdown();
		}
	}

	/** The application, which holds the model and the signed-in user and account. */
	static ApplicationController app() {
		return (ApplicationController) RuntimeEnvironment.getApplication();
	}

	/** The model of whoever signed in last. */
	static Model model() {
		return app().getModel();
	}

	/** Signs in through the app's io and keeps model, user and account as LoginActivity does. */
	static Model signIn(String email, String password) throws Exception {
		ApplicationController ac = app();
		Model model = new Model(ac);
		ac.setModel(model);
		String id = io(() -> model.OAuth.login("android", email, password, "android_v1", null, null, null, null, null));
		ac.setMyUser(io(() -> model.Users.getUser(id)));
		ac.setMyAccount(io(() -> model.Accounts.getAccount()));
		return model;
	}

	/** On a reset backend, signs in as LoginActivity does (profile preferences too), then opens the main screen with this intent. */
	static ActivityController<MainActivity> mainScreen(String email, String password, Intent intent) throws Exception {
		backend();
		signIn(email, password);
		LoginActivity.storeProfilePreferences(app(), app().getMyAccount());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor(() -> true);
		return controller;
	}

	/** The main screen of {@link #mainScreen(String, String, Intent)}, opened with no intent. */
	static MainActivity mainScreen(String email, String password) throws Exception {
		return mainScreen(email, password, null).get();
	}

	/** Marks today's daily poll as seen, so the Questions tab opens on the hot feed. */
	static void pollSeen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("daily_poll", 8).commit();
	}

	/** The main screen for whoever is signed in, its daily poll already seen. */
	static MainActivity main() {
		pollSeen();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The main screen on the hot feed, once its first page is there. */
	static MainActivity hotFeed() {
		MainActivity main = main();
		waitFor(() -> feed(main) != null);
		return main;
	}

	/** The fragment in the activity's container. */
	static Fragment top(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The list of the fragment in the container, null while there is none. */
	static ListView list(MainActivity main) {
		Fragment top = top(main);
		return top == null || top.getView() == null ? null : (ListView) top.getView().findViewById(R.id.listView);
	}

	/** The rows of the current screen's list, 0 while it is still loading. */
	static int rows(MainActivity main) {
		ListView list = list(main);
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Scrolls the current screen's list until a row shows the text, and returns that row. */
	static View row(MainActivity main, String text) {
		waitFor(() -> rows(main) > 0);
		ListView list = list(main);
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			waitFor(() -> true);
			for (int c = 0; c < list.getChildCount(); c++)
				if (find(list.getChildAt(c), text) != null)
					return list.getChildAt(c);
		}
		throw new AssertionError("no row shows " + text + " in\n" + text(main));
	}

	/** The fragment on top of the current tab's stack. */
	static Fragment tabTop(MainActivity main) {
		return main.mStacks.get(main.mCurrentTab).lastElement();
	}

	/** The list of the fragment on top of the current tab, null before its view is made. */
	static ListView tabList(MainActivity main) {
		View view = tabTop(main).getView();
		return view == null ? null : (ListView) view.findViewById(R.id.listView);
	}

	/** The questions of the current tab's list, null while it is still loading. */
	static QuestionAdapter feed(MainActivity main) {
		ListView list = tabList(main);
		Adapter adapter = list == null ? null : list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return (QuestionAdapter) adapter;
	}

	/** Scrolls the row of this question into view and returns it. */
	static View feedRow(MainActivity main, String question) {
		ListView list = tabList(main);
		for (int i = 0; i < feed(main).getCount(); i++)
			if (feed(main).getItem(i).getQuestion().equals(question))
				list.setSelection(i + list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
		return shownRow(main, question);
	}

	/** The row of this question among those on screen. */
	static View shownRow(MainActivity main, String question) {
		ListView list = tabList(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_question);
			if (tv != null && tv.getText().toString().equals(question))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + question);
	}

	/** Taps the view and lets the main looper run. */
	static void click(View view) {
		view.performClick();
		waitFor(() -> true);
	}

	/** Presses back and lets the main looper run. */
	static void back(MainActivity main) {
		main.onBackPressed();
		waitFor(() -> true);
	}

	/** Taps the item of the open popup menu with this title. */
	static void menu(String title) {
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				waitFor(() -> true);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The first visible TextView under the view whose text contains this, or null. */
	static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The visible TextView under the row whose text contains this; fails when there is none. */
	static TextView button(View row, String text) {
		TextView v = find(row, text);
		assertNotNull(text, v);
		return v;
	}

	/** The text of the TextView with this id. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the visible views, one a line, indented by depth. */
	static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), 0, out);
		return out.toString();
	}

	private static void dump(View view, int depth, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			for (int i = 0; i < depth; i++) out.append("  ");
			out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
		}
	}
}
