/**
 * Stand-in for the portal's portlet container: PortalUtil, portlet URLs that print as URLs with
 * their parameters, portlet requests and responses over a mock servlet request, and the portlet
 * config and context that the portal gives a module's portlet.
 */
package as.asac.newsletter.standin;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.servlet.taglib.ui.BreadcrumbEntry;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;

import java.lang.reflect.Method;

import java.net.URLEncoder;

import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import javax.servlet.http.HttpServletRequest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortletStandIn {

	public static final String INCLUDED_PAGE = "standin.includedPage";

	/**
	 * Renders the portlet or runs its action with the parameters; returns the request.
	 */
	public static PortletRequest call(
			GenericPortlet portlet, String lifecycle, long companyId, long plid,
			Map<String, String[]> parameters)
		throws Exception {

		PortletRequest portletRequest = request(
			portlet.getPortletName(), lifecycle, companyId, plid, parameters);

		if (portletRequest instanceof ActionRequest) {
			portlet.processAction((ActionRequest)portletRequest,
				(ActionResponse)_response(portletRequest));
		}
		else {
			portlet.render((RenderRequest)portletRequest,
				(RenderResponse)_response(portletRequest));
		}

		return portletRequest;
	}

	/**
	 * Activates and starts the component's portlet as the portal does, from its descriptor.
	 */
	public static GenericPortlet deploy(String componentName)
		throws Exception {

		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
			PortletStandIn.class.getResourceAsStream("/OSGI-INF/" + componentName + ".xml"));

		Map<String, String> properties = new HashMap<>();
		NodeList nodeList = document.getElementsByTagName("property");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element)nodeList.item(i);

			properties.put(element.getAttribute("name"), element.getAttribute("value"));
		}

		Element implementation = (Element)document.getElementsByTagName("implementation").item(0);
		Class<?> portletClass = Class.forName(implementation.getAttribute("class"));

		GenericPortlet genericPortlet = (GenericPortlet)portletClass.getConstructor().newInstance();

		Method method = portletClass.getDeclaredMethod(
			document.getDocumentElement().getAttribute("activate"));

		method.setAccessible(true);
		// The activate method is looked up and called with no arguments, so it must declare none.
		// Declarative Services can instead pass the component's properties to it.
		method.invoke(genericPortlet);

		String portletId = properties.get("javax.portlet.name");
		File root = new File(portletClass.getProtectionDomain().getCodeSource().getLocation().toURI());

		PortletContext portletContext = Proxies.model(
			PortletContext.class,
			Map.of(
				"getRequestDispatcher",
				args -> Proxies.service(
					PortletRequestDispatcher.class,
					new Object() {

						// This only records the included path under INCLUDED_PAGE. A portlet
						// container's include would run the page and write its output into the
						// response.
						public void include(PortletRequest request, PortletResponse response) {
							request.setAttribute(INCLUDED_PAGE, args[0]);
						}

					}),
				"getResourcePaths",
				args -> {
					String path = (String)args[0];
					String[] names = new File(root, path).list();

					return (names == null) ? null : Stream.of(
						names
					).map(
						name -> path + name + (new File(root, path + name).isDirectory() ? "/" : "")
					).collect(
						Collectors.toSet()
					);
				}),
			"portletContextName", portletId);

		genericPortlet.init(
			Proxies.model(
				LiferayPortletConfig.class,
				Map.of(
					"getInitParameter",
					args -> properties.get("javax.portlet.init-param." + args[0]),
					"getResourceBundle",
					args -> new ListResourceBundle() {

						@Override
						protected Object[][] getContents() {
							// The bundle ignores the requested locale and holds only the title
							// key. A portlet config's bundle gives the portlet's resources for
							// that locale.
							return new Object[][] {
								{
									"javax.portlet.title",
									LanguageUtil.get(
										(HttpServletRequest)null,
										"javax.portlet.title." + portletId)
								}
							};
						}

					}),
				"portletContext", portletContext, "portletId", portletId, "portletName",
				portletId));

		return genericPortlet;
	}

	/**
	 * A render or action request on the page, with a ThemeDisplay of the page's site.
	 */
	public static PortletRequest request(
			String portletId, String lifecycle, long companyId, long plid,
			Map<String, String[]> parameters)
		throws Exception {

		MockHttpServletRequest mockHttpServletRequest = new MockHttpServletRequest();

		mockHttpServletRequest.setParameters(parameters);

		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		LiferayPortletURL currentURL = PortletURLFactoryUtil.create(
			mockHttpServletRequest, portletId, layout, PortletRequest.RENDER_PHASE);

		currentURL.setParameters(parameters);

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(CompanyLocalServiceUtil.getCompanyById(companyId));
		themeDisplay.setLayout(layout);
		themeDisplay.setPlid(plid);
		themeDisplay.setScopeGroupId(layout.getGroupId());
		themeDisplay.setURLCurrent(currentURL.toString());
		themeDisplay.setUser(
			Proxies.model(User.class, Map.of(), "userId", CounterLocalServiceUtil.increment()));

		mockHttpServletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

		mockHttpServletRequest.setAttribute(
			portletId + "-" + WebKeys.CURRENT_PORTLET_URL, currentURL);

		PortletSession portletSession = Proxies.service(
			PortletSession.class, mockHttpServletRequest.getSession());

		Map<String, Object> values = Map.of(
			"getHttpServletRequest", mockHttpServletRequest, "getLifecycle", lifecycle, "getPlid",
			plid, "getPortletMode", PortletMode.VIEW, "getPortletName", portletId,
			"getPortletSession", portletSession, "getWindowID", portletId, "getWindowState",
			WindowState.NORMAL);

		return (PortletRequest)java.lang.reflect.Proxy.newProxyInstance(
			PortletStandIn.class.getClassLoader(), new Class<?>[] {
				LiferayPortletRequest.class, lifecycle.equals(PortletRequest.ACTION_PHASE) ?
					ActionRequest.class : RenderRequest.class
			}, (proxy, method, args) -> values.containsKey(method.getName()) ?
				values.get(method.getName()) : Proxies.invoke(mockHttpServletRequest, method, args));
	}

	public static void start() {
		Object portal = new PortletStandIn();

		new PortalUtil().setPortal(Proxies.service(Portal.class, portal));
		new PortletURLFactoryUtil().setPortletURLFactory(
			Proxies.service(PortletURLFactory.class, portal));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
			Proxies.service(PortletPreferencesFactory.class, portal));
	}

	public void addPortletBreadcrumbEntry(
		HttpServletRequest httpServletRequest, String title, String url) {

		List<BreadcrumbEntry> breadcrumbEntries =
			(List<BreadcrumbEntry>)httpServletRequest.getAttribute(WebKeys.PORTLET_BREADCRUMBS);

		if (breadcrumbEntries == null) {
			breadcrumbEntries = new ArrayList<>();

			httpServletRequest.setAttribute(WebKeys.PORTLET_BREADCRUMBS, breadcrumbEntries);
		}

		BreadcrumbEntry breadcrumbEntry = new BreadcrumbEntry();

		breadcrumbEntry.setTitle(title);
		breadcrumbEntry.setURL(url);

		breadcrumbEntries.add(breadcrumbEntry);
	}

	/**
	 * The body is empty, so nothing is copied. The portal copies the action request's parameters
	 * to the response's render parameters.
	 */
	public void copyRequestParameters(ActionRequest actionRequest, ActionResponse actionResponse) {
	}

	public LiferayPortletURL create(
		HttpServletRequest httpServletRequest, String portletId, Layout layout, String lifecycle) {

		return Proxies.service(
			LiferayPortletURL.class, new PortletURLImpl(layout, lifecycle, portletId));
	}

	public long getClassNameId(String value) {
		return ClassNameLocalServiceUtil.getClassNameId(value);
	}

	public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
		return ((LiferayPortletRequest)portletRequest).getHttpServletRequest();
	}

	/**
	 * This returns the argument unchanged, where the portal unwraps a wrapped request to its
	 * underlying LiferayPortletRequest.
	 */
	public PortletRequest getLiferayPortletRequest(PortletRequest portletRequest) {
		return portletRequest;
	}

	/**
	 * This returns the argument unchanged, where the portal unwraps a wrapped response to its
	 * underlying LiferayPortletResponse.
	 */
	public PortletResponse getLiferayPortletResponse(PortletResponse portletResponse) {
		return portletResponse;
	}

	/**
	 * This returns the same request rather than unwrapping servlet request wrappers to the
	 * original one.
	 */
	public HttpServletRequest getOriginalServletRequest(HttpServletRequest httpServletRequest) {
		return httpServletRequest;
	}

	public PortalPreferences getPortalPreferences(PortletRequest portletRequest) {
		// No values are stored, so a getter such as getValue returns null and ignores any default
		// passed in. The portal's preferences return that default for an unset key.
		return Proxies.model(PortalPreferences.class, Map.of());
	}

	public String getPortletId(PortletRequest portletRequest) {
		return portletRequest.getWindowID();
	}

	public static class PortletURLImpl {

		public PortletURLImpl(Layout layout, String lifecycle, String portletId) {
			_layout = layout;
			_lifecycle = lifecycle;
			_portletId = portletId;
		}

		public String getLifecycle() {
			return _lifecycle;
		}

		public Map<String, String[]> getParameterMap() {
			return new LinkedHashMap<>(_parameters);
		}

		public PortletMode getPortletMode() {
			return null;
		}

		public String getPortletId() {
			return _portletId;
		}

		public WindowState getWindowState() {
			return _windowState;
		}

		public void setParameter(String name, String value) {
			setParameter(name, (value == null) ? null : new String[] {value});
		}

		public void setParameter(String name, String... values) {
			if (values == null) {
				_parameters.remove(name);
			}
			else {
				_parameters.put(name, values);
			}
		}

		public void setParameters(Map<String, String[]> parameters) {
			_parameters.clear();
			_parameters.putAll(parameters);
		}

		public void setPortletId(String portletId) {
			_portletId = portletId;
		}

		public void setWindowState(WindowState windowState) {
			_windowState = windowState;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(
				"http://localhost:8080/c/portal/layout?p_l_id=" + _layout.getPlid() + "&p_p_id=" +
					_portletId + "&p_p_lifecycle=" +
						(_lifecycle.equals(PortletRequest.ACTION_PHASE) ? 1 : 0));

			if (_windowState != null) {
				sb.append("&p_p_state=" + _windowState);
			}

			_parameters.forEach((name, values) -> {
					for (String value : values) {
						sb.append("&_" + _portletId + "_" + name + "=" +
								URLEncoder.encode(value, StandardCharsets.UTF_8));
					}
				});

			return sb.toString();
		}

		private final Layout _layout;
		private final String _lifecycle;
		private final Map<String, String[]> _parameters = new LinkedHashMap<>();
		private String _portletId;
		private WindowState _windowState;

	}

	private static PortletResponse _response(PortletRequest portletRequest) {
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(portletRequest);
		String portletId = portletRequest.getWindowID();

		Object response = new Object() {

			public LiferayPortletURL createLiferayPortletURL(String lifecycle) {
				ThemeDisplay themeDisplay = (ThemeDisplay)httpServletRequest.getAttribute(
					WebKeys.THEME_DISPLAY);

				return PortletURLFactoryUtil.create(
					httpServletRequest, portletId, themeDisplay.getLayout(), lifecycle);
			}

			public LiferayPortletURL createRenderURL() {
				return createLiferayPortletURL(PortletRequest.RENDER_PHASE);
			}

			public String getNamespace() {
				return "_" + portletId + "_";
			}

			// The title is ignored, where a render response would pass it to the portal for
			// display.
			public void setTitle(String title) {
			}

		};

		// Any response method other than these four throws UnsupportedOperationException through
		// Proxies.invoke, where a portal response would carry it out.
		return Proxies.service(LiferayPortletResponse.class, response,
			(portletRequest instanceof ActionRequest) ? ActionResponse.class : RenderResponse.class);
	}

}
