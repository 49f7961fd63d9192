/*
 * Shows an interactive overlay described by an XML document of windows, each holding actions, a
 * background view and button controls. view stores the result callback and the view URL. onAttach
 * then loads that URL with this fragment as loader, and onLoad parses the reply and shows the
 * first window. Buttons carry their control id as tag, and onClick finds the action with that id.
 * That action either opens another window from xWindows or closes the overlay. Back, Escape, a
 * close action and detaching all end the overlay by passing an empty AdvertResult to a
 * Manger.runEvent.
 */
package ru.sytario.smartService;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.smartService.utils.XMLTransport;

public class Interactive extends BaseFragment implements ResponseObject.LoaderAll, View.OnClickListener {
	protected static final String TAG = Interactive.class.getSimpleName();
	protected View mMainViewMain;
	protected RelativeLayout mRelativeLayout;
	protected Button mActiveButton;
	/**
	 * Callback handed to view; closeInteractive passes the empty result here.
	 */
	protected Manger.runEvent mResultCallback;
	protected NodeList xEvents;
	protected NodeList xWindows;
	protected String viewUrl;
	/**
	 * Actions of the window on screen; null when it declares none, so clicks then do nothing.
	 */
	protected NodeList xActions;

	@Override
	public void onDetach() {
		super.onDetach();
		// Detaching always reports an empty result to the shared Manger.resultMain, whether or not
		// closeInteractive already ran.
		if(Manger.resultMain != null){
			AdvertResult advertResult = new AdvertResult();
			Manger.resultMain.onDestroy(advertResult);
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// The view URL is only loaded if view was called before the fragment attached.
		if(viewUrl != null){
			XMLTransport.getInstance().api(viewUrl, this);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// Only the key-down of Back or Escape closes the overlay; their key-up events and all
		// other keys go to the base class.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_BACK:
				closeInteractive();
				res = true;
				break;

			default:
				res = super.dispatchKeyEvent(event);
				break;
			}

		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainViewMain = inflater.inflate(R.layout.fragment_interactive,
				container, false);
		mMainView = mMainViewMain.findViewById(R.id.main);
		init();
		mRelativeLayout = (RelativeLayout) mMainViewMain.findViewById(R.id.buttons);
		mMainView.setOnClickListener(this);
		return mMainView;
	}

	/**
	 * The first URL is requested with no loader, so its reply is not handled here; only vUrl feeds
	 * onLoad.
	 */
	public void view(String sUrl, String vUrl, Manger.runEvent _result) {
		mResultCallback = _result;
		viewUrl = vUrl;
		XMLTransport.getInstance().api(sUrl, null);
	}

	@Override
	public void onLoad(String sXml) {
		Document doc = XMLTransport.getInstance().document(sXml);
		// A root attribute named click is requested once per load, with no loader for the reply.
		if(doc.getDocumentElement().getAttributes() != null && doc.getDocumentElement().getAttributes().getNamedItem("click") != null){
			String sClickUrl = doc.getDocumentElement().getAttributes().getNamedItem("click").getNodeValue();
			// Each [!rnd] becomes a random value from 0 to below 1000 in Java's double text form,
			// such as 417.2839...
			sClickUrl = sClickUrl.replace("[!rnd]", String.valueOf(Math.random()*1000));
			XMLTransport.getInstance().api(sClickUrl, null);
		}
		xEvents = doc.getElementsByTagName("event");
		xWindows = doc.getElementsByTagName("windows");
		// The first element named windows is shown at load; other windows are only reached through
		// open actions.
		showWindow((Element)xWindows.item(0));
	}

	protected void showWindow(Element xWindow) {
		xActions = null;
		// Each part is used only when exactly one element of that name exists anywhere inside the
		// window.
		if(xWindow.getElementsByTagName("actions").getLength() == 1){
			xActions = ((Element)xWindow.getElementsByTagName("actions").item(0)).getElementsByTagName("action");
		}
		if(xWindow.getElementsByTagName("view").getLength() == 1){
			Element view = (Element)xWindow.getElementsByTagName("view").item(0);
			// The view text is wrapped in html and parsed as XML, so it must be well-formed and
			// contain an img with a src.
			String sHTML = "<html>" + view.getTextContent() + "</html>";
			Element img = (Element)XMLTransport.getInstance().document(sHTML).getElementsByTagName("img").item(0);
			String src = img.getAttributes().getNamedItem("src").getNodeValue();
			ImageView iView = (ImageView) mMainView.findViewById(R.id.bgImage);
			UrlImageViewHelper.setUrlDrawable(iView, src);
		}
		if(xWindow.getElementsByTagName("controls").getLength() == 1){
			// Old buttons are removed before the new window's controls are added.
			mRelativeLayout.removeAllViews();
			Element controls = (Element)xWindow.getElementsByTagName("controls").item(0);
			addControls(mRelativeLayout, controls);
			if(mActiveButton != null)
				mActiveButton.requestFocus();
		}
	}

	/**
	 * Only button elements produce views; a container adds its children to the same parent,
	 * flattening the nesting, and text, grid and InputNum are ignored.
	 */
	protected void addControls(ViewGroup mView, Element controls) {
		NodeList xControls = controls.getChildNodes();
		for (int i = 0; i < xControls.getLength(); i++) {
			if(xControls.item(i) instanceof Element){
				Element iObj = (Element)xControls.item(i);
				View iView = null;
				switch (iObj.getTagName()) {
				case "container":
					addControls(mView, iObj);
					break;
				case "button":
					String sId = iObj.getAttribute("id");
					iView = new Button(getActivity());
					iView.setBackgroundResource(R.drawable.interactive);
					iView.setTag(sId);
					iView.setOnClickListener(this);
					break;
				case "text":
					break;
				case "grid":
					break;
				case "InputNum":
					break;

				default:
					break;
				}
				if(iView != null){
					setStyle(iView, iObj);
					mView.addView(iView);
					// The last button marked active="active" becomes the one focused after the
					// window is built.
					if(iView instanceof Button && iObj.getAttribute("active") != null && iObj.getAttribute("active").equals("active")){
						mActiveButton = (Button)iView;
					}
				}
			}
		}
	}

	/**
	 * Strips px and scales by 3/2 with integer division: "120px" gives 180 and "101px" gives 151.
	 */
	protected int getAttribute(Element wind, String sName) {
		return Integer.parseInt(wind.getAttributes().getNamedItem(sName).getNodeValue().replace("px", "").trim())*3/2;
	}

	protected void setStyle(View obj, Element wind) {
		int w = getAttribute(wind, "width");
		int h = getAttribute(wind, "height");
		int l = getAttribute(wind, "left");
		int t = getAttribute(wind, "top");
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.setMargins(GlobalVar.scaleVal(l), GlobalVar.scaleVal(t), 0, 0);
		lp.setMargins(l, t, 0, 0);
		obj.setLayoutParams(lp);
	}

	@Override
	public void onError(int code) {
	}

	protected void closeInteractive() {
		if (Manger.resultMain != null) {
			AdvertResult advertResult = new AdvertResult();
			// The empty result goes to the callback handed to view, but only while
			// Manger.resultMain is set.
			mResultCallback.onDestroy(advertResult);
		}		
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by their string tag against action ids in the current window.
		if(view.getTag() instanceof String && xActions != null){
			String sTag = (String)view.getTag();
			for (int i = 0; i < xActions.getLength(); i++) {
				if(xActions.item(i) instanceof Element){
					Element iAction = (Element)xActions.item(i);
					if(iAction.getAttribute("id").equals(sTag)){
						switch (iAction.getAttribute("type")) {
						case "open":
							String sWindowId = iAction.getAttribute("data");
							for (int j = 0; j < xWindows.getLength(); j++) {
								Element iWin = (Element)xWindows.item(j);
								if(iWin.getAttribute("id").equals(sWindowId)){
									showWindow(iWin);
									// Returning right away stops the loop, because showWindow has
									// already replaced xActions with the new window's actions.
									return;
								}
							}
							break;
						case "close":
							closeInteractive();
							break;
						}
					}
				}
			}
		}
	}
}
