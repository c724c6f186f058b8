/**
 * Stand-in for Liferay Portal, the module's host, which cannot run here: it sets the portal
 * kernel's *Util holders to small implementations that keep their data in memory, and hands an
 * embedded H2 database to InfrastructureUtil as the portal's database. Each start begins anew.
 */
package as.asac.newsletter.standin;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailService;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.OrderFactory;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.exception.NoSuchCompanyException;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalService;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.h2.jdbcx.JdbcDataSource;

public class PortalStandIn {

	/**
	 * The messages that the mail service was handed since the start, as it wrote them out.
	 */
	public static final List<String> sentMails = new ArrayList<>();

	public static long addCompany(String portalURL) {
		long companyId = _counter.incrementAndGet();

		_companies.put(
			companyId,
			Proxies.model(
				Company.class, Map.of("getPortalURL", args -> portalURL),
				"companyId", companyId));

		return companyId;
	}

	/**
	 * Adds a page after the site's other pages; its type is "portlet" for a portlet page.
	 */
	public static long addLayout(
		long groupId, boolean privateLayout, String type) {

		long plid = _counter.incrementAndGet();

		_layouts.add(
			Proxies.model(
				Layout.class,
				Map.of("isTypePortlet", args -> type.equals("portlet")), "plid",
				plid, "groupId", groupId, "privateLayout", privateLayout,
				"type", type));

		return plid;
	}

	public static synchronized void start() {
		sentMails.clear();
		_classNames.clear();
		_companies.clear();
		_layouts.clear();

		JdbcDataSource jdbcDataSource = new JdbcDataSource();

		jdbcDataSource.setURL(
			"jdbc:h2:mem:portal" + _counter.incrementAndGet() +
				";DB_CLOSE_DELAY=-1");

		InfrastructureUtil.setDataSource(jdbcDataSource);

		Object portal = new PortalStandIn();

		PropsUtil.setProps(Proxies.service(Props.class, portal));
		new LanguageUtil().setLanguage(
			Proxies.service(Language.class, portal));
		new OrderFactoryUtil().setOrderFactory(
			Proxies.service(OrderFactory.class, portal));
		new BeanPropertiesUtil().setBeanProperties(
			Proxies.service(BeanProperties.class, portal));
		CounterLocalServiceUtil.setService(
			Proxies.service(CounterLocalService.class, portal));
		ClassNameLocalServiceUtil.setService(
			Proxies.service(ClassNameLocalService.class, portal));
		CompanyLocalServiceUtil.setService(
			Proxies.service(CompanyLocalService.class, portal));
		LayoutLocalServiceUtil.setService(
			Proxies.service(LayoutLocalService.class, portal));

		MailService mailService = Proxies.service(MailService.class, portal);

		PortalBeanLocatorUtil.setBeanLocator(
			Proxies.service(
				BeanLocator.class,
				new Object() {

					public ClassLoader getClassLoader() {
						return PortalStandIn.class.getClassLoader();
					}

					public Object locate(String name) {
						return mailService;
					}

				}));

		AssetStandIn.start();
		PortletStandIn.start();
	}

	public Order asc(String propertyName) {
		return Proxies.model(
			Order.class, Map.of(), "propertyName", propertyName, "ascending",
			true);
	}

	public Order desc(String propertyName) {
		return Proxies.model(
			Order.class, Map.of(), "propertyName", propertyName, "ascending",
			false);
	}

	public Layout fetchLayout(long plid) {
		return _layouts.stream().filter(layout -> layout.getPlid() == plid).findFirst().orElse(null);
	}

	public String get(HttpServletRequest httpServletRequest, String key) {
		ResourceBundle resourceBundle = ResourceBundle.getBundle(
			"content.Language");

		return resourceBundle.containsKey(key) ?
			resourceBundle.getString(key) : key;
	}

	/**
	 * The portal properties that the module reads: the search container's page sizes.
	 */
	public String get(String key) {
		return Map.of(
			PropsKeys.SEARCH_CONTAINER_PAGE_DEFAULT_DELTA, "20",
			PropsKeys.SEARCH_CONTAINER_PAGE_MAX_DELTA, "200").get(key);
	}

	public String[] getArray(String key) {
		return new String[0];
	}

	public ClassName getClassName(String value) {
		return _classNames.computeIfAbsent(
			value,
			key -> Proxies.model(
				ClassName.class, Map.of(), "classNameId",
				_counter.incrementAndGet(), "value", value));
	}

	public long getClassNameId(String value) {
		return getClassName(value).getClassNameId();
	}

	public Company getCompanyById(long companyId)
		throws NoSuchCompanyException {

		if (!_companies.containsKey(companyId)) {
			throw new NoSuchCompanyException("No company " + companyId);
		}

		return _companies.get(companyId);
	}

	/**
	 * The default page of a site is its first public page.
	 */
	public long getDefaultPlid(long groupId) {
		List<Layout> layouts = getLayouts(groupId, false);

		return layouts.isEmpty() ? 0 : layouts.get(0).getPlid();
	}

	public List<Layout> getLayouts(long groupId, boolean privateLayout) {
		return ListUtil.filter(
			_layouts,
			layout ->
				(layout.getGroupId() == groupId) &&
				(layout.isPrivateLayout() == privateLayout));
	}

	public Object getObjectSilent(Object bean, String param) throws Exception {
		return _getter(bean, param).invoke(bean);
	}

	public Class<?> getObjectType(Object bean, String param)
		throws Exception {

		return _getter(bean, param).getReturnType();
	}

	public long increment() {
		return _counter.incrementAndGet();
	}

	public long increment(String name) {
		return _counter.incrementAndGet();
	}

	/**
	 * Writes out the message and keeps it in sentMails.
	 */
	public void sendEmail(MailMessage mailMessage) {
		String mail = String.join(
			"\n  ", "mail from: " + mailMessage.getFrom().toUnicodeString(),
			"to: " + mailMessage.getTo()[0].toUnicodeString(),
			"subject: " + mailMessage.getSubject(),
			"html: " + mailMessage.isHTMLFormat(),
			"body: " + mailMessage.getBody());

		System.out.println(mail);

		sentMails.add(mail);
	}

	private Method _getter(Object bean, String param) throws Exception {
		String name =
			Character.toUpperCase(param.charAt(0)) + param.substring(1);

		try {
			return bean.getClass().getMethod("get" + name);
		}
		catch (NoSuchMethodException noSuchMethodException) {
			return bean.getClass().getMethod("is" + name);
		}
	}

	private static final Map<String, ClassName> _classNames = new HashMap<>();
	private static final Map<Long, Company> _companies = new HashMap<>();
	private static final AtomicLong _counter = new AtomicLong(10000);
	private static final List<Layout> _layouts = new ArrayList<>();

}
