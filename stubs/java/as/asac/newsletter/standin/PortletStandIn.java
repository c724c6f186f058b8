/**
 * Stand-in for the portal's portlet container: PortalUtil, portlet URLs that print as URLs with
 * their parameters, portlet requests and responses over a mock servlet request, and the portlet
 * config and context that the portal gives a module's portlet.
 */
package as.asac.newsletter.standin;

import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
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

import java.net.URL;
import java.net.URLEncoder;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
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

import org.springframework.mock.web.MockHttpServletRequest;

public class PortletStandIn {

	/**
	 * The request attribute that the request dispatcher sets to the page it is to include.
	 */
	public static final String INCLUDED_PAGE = "standin.includedPage";

	/**
	 * The config that the portal builds from the portlet's component properties; its context
	 * finds the module's pages, as bundle entries, in the folder of the portlet's classes.
	 */
	public static LiferayPortletConfig config(
			Class<?> portletClass, Map<String, String> properties)
		throws Exception {

		String portletId = properties.get("javax.portlet.name");
		String prefix = "javax.portlet.init-param.";
		Path root = Paths.get(
			portletClass.getProtectionDomain(
			).getCodeSource(
			).getLocation(
			).toURI());

		Object context = new Object() {

			public Enumeration<URL> findEntries(
					String path, String filePattern, boolean recurse)
				throws Exception {

				PathMatcher pathMatcher = FileSystems.getDefault(
				).getPathMatcher(
					"glob:" + filePattern
				);
				List<URL> urls = new ArrayList<>();

				try (Stream<Path> stream = Files.walk(
						root.resolve(path.substring(1)))) {

					for (Path file : (Iterable<Path>)stream::iterator) {
						if (pathMatcher.matches(file.getFileName())) {
							urls.add(
								new URL("file", null, "/" + root.relativize(file)));
						}
					}
				}

				return Collections.enumeration(urls);
			}

			public Object getAttribute(String name) {
				return name.equals("osgi-bundlecontext") ? this : null;
			}

			public Object getBundle() {
				return this;
			}

			public String getPortletContextName() {
				return root.toString();
			}

			public PortletRequestDispatcher getRequestDispatcher(String path) {
				return Proxies.service(
					PortletRequestDispatcher.class,
					new Object() {

						public void include(
							PortletRequest portletRequest,
							PortletResponse portletResponse) {

							portletRequest.setAttribute(INCLUDED_PAGE, path);
						}

					});
			}

		};

		PortletContext portletContext = Proxies.service(
			PortletContext.class, context);

		return Proxies.service(
			LiferayPortletConfig.class,
			new Object() {

				public String getInitParameter(String name) {
					return properties.get(prefix + name);
				}

				public Enumeration<String> getInitParameterNames() {
					return Collections.enumeration(
						properties.keySet(
						).stream(
						).filter(
							key -> key.startsWith(prefix)
						).map(
							key -> key.substring(prefix.length())
						).collect(
							Collectors.toList()
						));
				}

				public PortletContext getPortletContext() {
					return portletContext;
				}

				public String getPortletId() {
					return portletId;
				}

				public String getPortletName() {
					return portletId;
				}

				public ResourceBundle getResourceBundle(Locale locale) {
					ResourceBundle resourceBundle = ResourceBundle.getBundle(
						properties.get("javax.portlet.resource-bundle"));

					return new ResourceBundle() {

						@Override
						public Enumeration<String> getKeys() {
							return resourceBundle.getKeys();
						}

						@Override
						protected Object handleGetObject(String key) {
							key = key.equals("javax.portlet.title") ?
								key + "." + portletId : key;

							return resourceBundle.containsKey(key) ?
								resourceBundle.getString(key) : null;
						}

					};
				}

			});
	}

	/**
	 * A request of the phase (PortletRequest.RENDER_PHASE or ACTION_PHASE) for the portlet on
	 * the page, with the parameters and a ThemeDisplay of the page's site.
	 */
	public static PortletRequest request(
			String portletId, String lifecycle, long companyId, long plid,
			Map<String, String[]> parameters)
		throws Exception {

		MockHttpServletRequest mockHttpServletRequest =
			new MockHttpServletRequest();

		mockHttpServletRequest.setParameters(parameters);

		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		LiferayPortletURL currentURL = PortletURLFactoryUtil.create(
			mockHttpServletRequest, portletId, layout,
			PortletRequest.RENDER_PHASE);

		currentURL.setParameters(parameters);

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(
			CompanyLocalServiceUtil.getCompanyById(companyId));
		themeDisplay.setLayout(layout);
		themeDisplay.setPlid(plid);
		themeDisplay.setScopeGroupId(layout.getGroupId());
		themeDisplay.setURLCurrent(currentURL.toString());

		mockHttpServletRequest.setAttribute(
			WebKeys.THEME_DISPLAY, themeDisplay);

		Portlet portlet = Proxies.model(
			Portlet.class,
			Map.of(
				"getPortletApp",
				args -> Proxies.model(
					PortletApp.class, Map.of(), "specMajorVersion", 2)),
			"portletId", portletId);
		PortletSession portletSession = Proxies.service(
			PortletSession.class, mockHttpServletRequest.getSession());

		Object request = new Object() {

			public HttpServletRequest getHttpServletRequest() {
				return mockHttpServletRequest;
			}

			public String getLifecycle() {
				return lifecycle;
			}

			public Locale getLocale() {
				return Locale.getDefault();
			}

			public Portlet getPortlet() {
				return portlet;
			}

			public PortletMode getPortletMode() {
				return PortletMode.VIEW;
			}

			public String getPortletName() {
				return portletId;
			}

			public PortletSession getPortletSession() {
				return portletSession;
			}

			public String getWindowID() {
				return portletId;
			}

			public WindowState getWindowState() {
				return WindowState.NORMAL;
			}

		};

		return (PortletRequest)java.lang.reflect.Proxy.newProxyInstance(
			PortletStandIn.class.getClassLoader(),
			new Class<?>[] {
				LiferayPortletRequest.class,
				lifecycle.equals(PortletRequest.ACTION_PHASE) ?
					ActionRequest.class : RenderRequest.class
			},
			(proxy, method, args) -> {
				try {
					return Proxies.invoke(request, method, args);
				}
				catch (UnsupportedOperationException
							unsupportedOperationException) {

					return Proxies.invoke(mockHttpServletRequest, method, args);
				}
			});
	}

	/**
	 * The response to a request made by request(): its URLs are the portlet's.
	 */
	public static PortletResponse response(PortletRequest portletRequest) {
		HttpServletRequest httpServletRequest =
			PortalUtil.getHttpServletRequest(portletRequest);
		String portletId = portletRequest.getWindowID();
		Map<String, String[]> renderParameters = new LinkedHashMap<>();

		Object response = new Object() {

			public LiferayPortletURL createActionURL() {
				return createLiferayPortletURL(PortletRequest.ACTION_PHASE);
			}

			public LiferayPortletURL createLiferayPortletURL(
				String lifecycle) {

				ThemeDisplay themeDisplay =
					(ThemeDisplay)httpServletRequest.getAttribute(
						WebKeys.THEME_DISPLAY);

				return PortletURLFactoryUtil.create(
					httpServletRequest, portletId, themeDisplay.getLayout(),
					lifecycle);
			}

			public LiferayPortletURL createRenderURL() {
				return createLiferayPortletURL(PortletRequest.RENDER_PHASE);
			}

			public String getNamespace() {
				return "_" + portletId + "_";
			}

			public Map<String, String[]> getRenderParameterMap() {
				return renderParameters;
			}

			public void sendRedirect(String location) {
				httpServletRequest.setAttribute(WebKeys.REDIRECT, location);
			}

			public void setRenderParameter(String name, String... values) {
				renderParameters.put(name, values);
			}

			public void setTitle(String title) {
			}

		};

		return Proxies.service(
			LiferayPortletResponse.class, response,
			(portletRequest instanceof ActionRequest) ? ActionResponse.class :
				RenderResponse.class);
	}

	public static void start() {
		Object portal = new PortletStandIn();

		new PortalUtil().setPortal(Proxies.service(Portal.class, portal));
		new PortletURLFactoryUtil().setPortletURLFactory(
			Proxies.service(PortletURLFactory.class, portal));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
			Proxies.service(PortletPreferencesFactory.class, portal));
	}

	/**
	 * Adds the entry to the request's list of portlet breadcrumb entries.
	 */
	public void addPortletBreadcrumbEntry(
		HttpServletRequest httpServletRequest, String title, String url) {

		List<BreadcrumbEntry> breadcrumbEntries =
			(List<BreadcrumbEntry>)httpServletRequest.getAttribute(
				WebKeys.PORTLET_BREADCRUMBS);

		if (breadcrumbEntries == null) {
			breadcrumbEntries = new ArrayList<>();

			httpServletRequest.setAttribute(
				WebKeys.PORTLET_BREADCRUMBS, breadcrumbEntries);
		}

		BreadcrumbEntry breadcrumbEntry = new BreadcrumbEntry();

		breadcrumbEntry.setTitle(title);
		breadcrumbEntry.setURL(url);

		breadcrumbEntries.add(breadcrumbEntry);
	}

	public void copyRequestParameters(
		ActionRequest actionRequest, ActionResponse actionResponse) {

		actionRequest.getParameterMap(
		).forEach(
			actionResponse::setRenderParameter
		);
	}

	public LiferayPortletURL create(
		HttpServletRequest httpServletRequest, String portletId, Layout layout,
		String lifecycle) {

		return Proxies.service(
			LiferayPortletURL.class,
			new PortletURLImpl(layout, lifecycle, portletId));
	}

	public String escapeRedirect(String url) {
		return url;
	}

	public long getClassNameId(String value) {
		return ClassNameLocalServiceUtil.getClassNameId(value);
	}

	public HttpServletRequest getHttpServletRequest(
		PortletRequest portletRequest) {

		return ((LiferayPortletRequest)portletRequest).getHttpServletRequest();
	}

	public LiferayPortletRequest getLiferayPortletRequest(
		PortletRequest portletRequest) {

		return (LiferayPortletRequest)portletRequest;
	}

	public LiferayPortletResponse getLiferayPortletResponse(
		PortletResponse portletResponse) {

		return (LiferayPortletResponse)portletResponse;
	}

	public PortalPreferences getPortalPreferences(
		PortletRequest portletRequest) {

		return Proxies.model(PortalPreferences.class, Map.of());
	}

	public String getPortletId(PortletRequest portletRequest) {
		return portletRequest.getWindowID();
	}

	/**
	 * A portlet URL that prints as the page's URL with the portlet's parameters.
	 */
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
				"http://localhost:8080/c/portal/layout?p_l_id=");

			sb.append(_layout.getPlid());
			sb.append("&p_p_id=" + _portletId);
			sb.append(
				"&p_p_lifecycle=" +
					(_lifecycle.equals(PortletRequest.ACTION_PHASE) ? 1 : 0));

			if (_windowState != null) {
				sb.append("&p_p_state=" + _windowState);
			}

			_parameters.forEach(
				(name, values) -> {
					for (String value : values) {
						sb.append("&_" + _portletId + "_" + name + "=");
						sb.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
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

}
