/*
 * Shows a remote recommendation page in a transparent WebView and returns the inflated layout. It
 * also holds a deprecated routine that builds an inline HTML page styled from the theme text color
 * and the last reading text size.
 */
package cn.renvario.holy.fragments.book;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.Compatibility;

public class BookRecommendFragment extends BaseFragment {

	private View v;
	private WebView vWebView;
	private ProgressBar vProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's XML layout parameters are not resolved against
		// the container.
		v = inflater.inflate(R.layout.book_recommand, null);
		vProgressBar = (ProgressBar) v.findViewById(R.id.pb);
		vWebView = (WebView) v.findViewById(R.id.web_view);
		vWebView.setFocusable(true);
		vWebView.setBackgroundColor(Color.TRANSPARENT);
		Compatibility.disableHardwareAcceleration(vWebView);
		vWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		vWebView.loadUrl("http://books.example/recommend/endao.htm");
		return v;
	}

	@Deprecated
	private String recommend() {
		return "";
	}
	
	@Deprecated
	private void loadData() {

		StringBuilder sb = new StringBuilder("<!doctype html>");
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<style type='text/css'>");
		// The mask keeps only the low 24 bits and drops the alpha, so a text color of 0xFF336699
		// becomes "#336699".
		String strColor = String.format("#%06X", (0xFFFFFF & Theme.getTextColor()));
		sb.append("body{color:" + strColor + ";font-size:" + LastReading.getTextSize() + "px;padding:0 3px 35px 3px}");
		sb.append("a{color:" + strColor + ";text-decoration:none}");
		// Headings are 1.2 times the body size, so a text size of 20 gives 24.0px.
		sb.append("h1{font-size:" + (LastReading.getTextSize() * 1.2) + "px}");
		sb.append("pre{white-space:pre-wrap;line-height:140%}");
		sb.append("img{}");

		sb.append("</style>");

		sb.append("<script type='text/javascript'>");
		// Page links call gotoVerse, which hands its argument to whatever object is bound as
		// JavaBridge in the page's scripts.
		sb.append("function gotoVerse(s){JavaBridge.gotoVerse(s);}");
		// Colors every link blue and underlines it, overriding the plain link style set in the
		// stylesheet above.
		sb.append("function highlight(){var aa = document.getElementsByTagName('a');for(var k in aa){aa[k].style.color = 'blue';aa[k].style.textDecoration = 'underline';}};");
		sb.append("window.onload = function(){setTimeout(highlight,1000);};");
		// Together with the onload hook, highlight runs twice: one second after the script is
		// parsed and again one second after the page loads.
		sb.append("setTimeout(highlight,1000);");
		sb.append("</script>");

		sb.append("</head>");
		sb.append("<body id='body'>");
		sb.append("<pre>");
		sb.append(recommend());
		sb.append("</pre>");
		sb.append("</body>");
		sb.append("</html>");

	}

}
