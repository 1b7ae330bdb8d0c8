/*
 * Lets a hosting activity forward back presses to the fragment it shows.
 */
package torvinor.apk.Menu.WebService;

public interface IFragFlow {
	public void onBackPressed();
}
