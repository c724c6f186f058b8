/**
 * Stand-in for Liferay Portal, the module's host, which cannot run here: sets the kernel's *Util
 * holders to small in-memory implementations and an embedded H2 database as the portal's one.
 */
package as.asac.newsletter.standin;

import com.liferay.asset.kernel.exception.NoSuchCategoryException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalService;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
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
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.h2.jdbcx.JdbcDataSource;

public class PortalStandIn {

	public static final List<String> sentMails = new ArrayList<>();

	public static long addCompany(String portalURL) {
		long companyId = _counter.incrementAndGet();

		_companies.put(companyId,
			Proxies.model(Company.class, Map.of("getPortalURL", args -> portalURL),
				"companyId", companyId));

		return companyId;
	}

	public static long addLayout(long groupId, boolean privateLayout, String type) {
		long plid = _counter.incrementAndGet();

		_layouts.add(Proxies.model(
				Layout.class, Map.of("isTypePortlet", args -> type.equals("portlet")), "plid",
				plid, "groupId", groupId, "privateLayout", privateLayout, "type", type));

		return plid;
	}

	public static synchronized void start() {
		sentMails.clear();
		_classNames.clear();
		_companies.clear();
		_layouts.clear();

		JdbcDataSource jdbcDataSource = new JdbcDataSource();

		jdbcDataSource.setURL(
			"jdbc:h2:mem:portal" + _counter.incrementAndGet() + ";DB_CLOSE_DELAY=-1");

		InfrastructureUtil.setDataSource(jdbcDataSource);

		Object portal = new PortalStandIn();

		PropsUtil.setProps(Proxies.service(Props.class, portal));
		new LanguageUtil().setLanguage(Proxies.service(Language.class, portal));
		new OrderFactoryUtil().setOrderFactory(Proxies.service(OrderFactory.class, portal));
		new BeanPropertiesUtil().setBeanProperties(Proxies.service(BeanProperties.class, portal));
		CounterLocalServiceUtil.setService(Proxies.service(CounterLocalService.class, portal));
		ClassNameLocalServiceUtil.setService(Proxies.service(ClassNameLocalService.class, portal));
		CompanyLocalServiceUtil.setService(Proxies.service(CompanyLocalService.class, portal));
		LayoutLocalServiceUtil.setService(Proxies.service(LayoutLocalService.class, portal));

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

		_categories.clear();
		_vocabularies.clear();

		AssetVocabularyLocalServiceUtil.setService(
			Proxies.service(AssetVocabularyLocalService.class, portal));
		AssetCategoryLocalServiceUtil.setService(
			Proxies.service(AssetCategoryLocalService.class, portal));

		PortletStandIn.start();
	}

	public AssetCategory addCategory(long userId, long groupId, String title, long vocabularyId,
		ServiceContext serviceContext) {

		AssetCategory assetCategory = Proxies.model(
			AssetCategory.class, Map.of("getTitle", args -> title),
			"categoryId", CounterLocalServiceUtil.increment(), "groupId",
			groupId, "vocabularyId", vocabularyId, "name", title, "createDate", new Date());

		_categories.add(assetCategory);

		return assetCategory;
	}

	/**
	 * Without selectedClassNameIds in its settings, the vocabulary is for every class (id 0).
	 */
	public AssetVocabulary addVocabulary(
		long userId, long groupId, String title, Map<Locale, String> titleMap,
		Map<Locale, String> descriptionMap, String settings, ServiceContext serviceContext) {

		UnicodeProperties unicodeProperties = new UnicodeProperties(true);

		unicodeProperties.fastLoad(GetterUtil.getString(settings));

		List<Long> classNameIds = new ArrayList<>();

		for (String mapping : StringUtil.split(
					unicodeProperties.getProperty("selectedClassNameIds", "0"))) {

			classNameIds.add(GetterUtil.getLong(mapping.split(":")[0]));
		}

		AssetVocabulary assetVocabulary = Proxies.model(AssetVocabulary.class,
			Map.of("getTitle", args -> title, "getSelectedClassNameIds",
				args -> ArrayUtil.toLongArray(classNameIds)),
			"vocabularyId", CounterLocalServiceUtil.increment(), "groupId",
			groupId, "name", title, "settings", settings);

		_vocabularies.add(assetVocabulary);

		return assetVocabulary;
	}

	public AssetCategory deleteCategory(long categoryId)
		throws NoSuchCategoryException {

		for (AssetCategory assetCategory : _categories) {
			if (assetCategory.getCategoryId() == categoryId) {
				_categories.remove(assetCategory);

				return assetCategory;
			}
		}

		throw new NoSuchCategoryException("No category " + categoryId);
	}

	public List<AssetVocabulary> getGroupsVocabularies(long[] groupIds, String className) {
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(className);

		return ListUtil.filter(_vocabularies,
			assetVocabulary -> ArrayUtil.contains(groupIds, assetVocabulary.getGroupId()) &&
				(ArrayUtil.contains(assetVocabulary.getSelectedClassNameIds(), classNameId) ||
				 ArrayUtil.contains(assetVocabulary.getSelectedClassNameIds(), 0)));
	}

	/**
	 * The addDefaultVocabulary flag is ignored in this stub, so a site with no vocabulary gets an
	 * empty list, whereas Liferay adds a default vocabulary to the site when the flag is true and
	 * none exists.
	 */
	public List<AssetVocabulary> getGroupVocabularies(long groupId, boolean addDefaultVocabulary) {
		return ListUtil.filter(_vocabularies,
			assetVocabulary -> assetVocabulary.getGroupId() == groupId);
	}

	public List<AssetCategory> getVocabularyCategories(long vocabularyId, int start, int end,
		OrderByComparator<AssetCategory> orderByComparator) {

		List<AssetCategory> assetCategories = ListUtil.filter(_categories,
			assetCategory -> assetCategory.getVocabularyId() == vocabularyId);

		if (orderByComparator != null) {
			assetCategories.sort(orderByComparator);
		}

		return ListUtil.subList(assetCategories, start, end);
	}

	public int getVocabularyCategoriesCount(long vocabularyId) {
		return getVocabularyCategories(vocabularyId, -1, -1, null).size();
	}

	public Order asc(String propertyName) {
		return Proxies.model(Order.class, Map.of(), "propertyName", propertyName, "ascending",
			true);
	}

	public Order desc(String propertyName) {
		return Proxies.model(Order.class, Map.of(), "propertyName", propertyName, "ascending",
			false);
	}

	public Layout fetchLayout(long plid) {
		return _layouts.stream().filter(layout -> layout.getPlid() == plid).findFirst().orElse(null);
	}

	/**
	 * The request is ignored and only the content.Language bundle is read, in the JVM's default
	 * locale, whereas Liferay's Language picks the locale from the request.
	 */
	public String get(HttpServletRequest httpServletRequest, String key) {
		ResourceBundle resourceBundle = ResourceBundle.getBundle("content.Language");

		return resourceBundle.containsKey(key) ? resourceBundle.getString(key) : key;
	}

	/**
	 * Only the two search container page deltas have a value here and every other key gives null,
	 * whereas the portal's Props reads each key from the portal properties.
	 */
	public String get(String key) {
		return Map.of(PropsKeys.SEARCH_CONTAINER_PAGE_DEFAULT_DELTA, "20",
			PropsKeys.SEARCH_CONTAINER_PAGE_MAX_DELTA, "200").get(key);
	}

	/**
	 * Always an empty array in this stub, whereas the portal's Props returns the values configured
	 * for the key.
	 */
	public String[] getArray(String key) {
		return new String[0];
	}

	public ClassName getClassName(String value) {
		return _classNames.computeIfAbsent(value,
			key -> Proxies.model(ClassName.class, Map.of(), "classNameId",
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
		return ListUtil.filter(_layouts, layout -> (layout.getGroupId() == groupId) &&
				(layout.isPrivateLayout() == privateLayout));
	}

	/**
	 * Unlike the portal's BeanProperties, whose getObjectSilent returns null when a property
	 * cannot be read, this method throws when there is no getter or when the call fails.
	 */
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

	/**
	 * The counter name is ignored, so every name shares the single counter, whereas Liferay keeps
	 * a separate counter for each name.
	 */
	public long increment(String name) {
		return _counter.incrementAndGet();
	}

	/**
	 * Nothing is sent in this stub: the message is printed and kept in sentMails, and only the
	 * first recipient is shown. Liferay's MailService delivers the mail to every recipient.
	 */
	public void sendEmail(MailMessage mailMessage) {
		String mail = String.join("\n  ", "mail from: " + mailMessage.getFrom().toUnicodeString(),
			"to: " + mailMessage.getTo()[0].toUnicodeString(),
			"subject: " + mailMessage.getSubject(), "html: " + mailMessage.isHTMLFormat(),
			"body: " + mailMessage.getBody());

		System.out.println(mail);

		sentMails.add(mail);
	}

	private Method _getter(Object bean, String param) throws Exception {
		String name = Character.toUpperCase(param.charAt(0)) + param.substring(1);

		try {
			return bean.getClass().getMethod("get" + name);
		}
		catch (NoSuchMethodException noSuchMethodException) {
			return bean.getClass().getMethod("is" + name);
		}
	}

	private static final List<AssetCategory> _categories = new ArrayList<>();
	private static final Map<String, ClassName> _classNames = new HashMap<>();
	private static final Map<Long, Company> _companies = new HashMap<>();
	private static final AtomicLong _counter = new AtomicLong(10000);
	private static final List<Layout> _layouts = new ArrayList<>();
	private static final List<AssetVocabulary> _vocabularies = new ArrayList<>();


}
