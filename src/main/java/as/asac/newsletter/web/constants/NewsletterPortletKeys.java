/*
 * Central constants shared by the newsletter portlets: portlet ids and names, tab keys, action and
 * resource names, request attribute and preference keys, bulletin placeholder markers and
 * sending-status codes. Two static helpers turn a sending-status code into its language label key
 * and into a CSS label class. Both helpers treat any code they have no case for the same way as
 * pending. The class holds no instance state, and the only fields that can change at run time are
 * the two non-final task settings.
 */
package as.asac.newsletter.web.constants;

import com.liferay.portal.kernel.scheduler.StorageType;

public class NewsletterPortletKeys {
	
	public static final String ASAC = "Asac";
	public static final String CONFIGURATION_CATEGORY_ICON_HOME = "home";
	public static final String CONFIGURATION_CATEGORY_SECTION_PLATFORM = "platform";
	/**
	 * Holds the same value as ASAC ("Asac"), so changing ASAC also changes this key.
	 */
	public static final String CONFIGURATION_CATEGORY_KEY_ASAC = ASAC;
	
	/**
	 * Each portlet id is the package path with dots turned into underscores, followed by a class
	 * name, while each NAME constant is a short lowercase form.
	 */
	public static final String NEWSLETTERADMIN_PORTLET_ID = "as_asac_newsletter_web_NewsletterAdminPortlet";
	public static final String NEWSLETTERADMIN_PORTLET_NAME = "newsletteradmin";
	
	public static final String NEWSLETTERVIEWER_PORTLET_ID = "as_asac_newsletter_web_NewsletterViewerPortlet";
	public static final String NEWSLETTERVIEWER_PORTLET_NAME = "newsletterviewer";
	
	public static final String NEWSLETTER = "newsletter";
	
	/**
	 * The default field separator is a semicolon rather than a comma, and the default encoding is
	 * given as a charset name that Java's charset lookup must accept.
	 */
	public static final char CSV_DEFAULT_DELIMITER = ';';
	public static final String CSV_DEFAULT_ENCODE = "UTF-8";
	
	public static final String TAB_MAILING = "tabMailing";
	public static final String TAB_BULLETIN = "tabBulletin";
	public static final String TAB_ADDRESSE = "tabAddresse";
	public static final String TAB_LIST = "tabList";
	public static final String TAB_LOG = "tabLog";
	
	/**
	 * Only the string values matter to code that compares against them, so a constant can be
	 * renamed freely but changing its text changes which requests match it.
	 */
	public static final String ACTION_ADD_SEND_EMAIL = "addSendEmailAction";
	public static final String ACTION_REMOVE_SEND_EMAIL = "removeSendEmailAction";
	public static final String ACTION_UPDATE_LIST = "updateListAction";
	public static final String ACTION_UPDATE_ADDRESSE = "updateAddresseAction";
	public static final String ACTION_REMOVE_ADDRESSE = "removeAddresseAction";
	public static final String ACTION_REMOVE_LIST = "removeListAction";
	public static final String ACTION_REMOVE_ALL_ADDRESSE = "removeAllAddresseAction";
	public static final String ACTION_TOGGLE_ACTIVE_ADDRESSE = "toggleActiveAddresseAction";
	public static final String ACTION_TOGGLE_VALID_ADDRESSE = "toggleValidAddresseAction";
	public static final String ACTION_IMPORT_CSV = "importCsvAction";
	public static final String ACTION_LOAD_ADDRESSE_FROM_USERS = "loadAddresseFromUsersAction";
	public static final String ACTION_LOAD_ADDRESSE_FROM_USERS_ROLE = "loadAddresseFromUsersRoleAction";
	public static final String ACTION_UPDATE_BULLETIN = "updateBulletinAction";
	public static final String ACTION_REMOVE_BULLETIN = "removeBulletinAction";
	public static final String ACTION_UPDATE_MAILING = "updateMailingAction";
	public static final String ACTION_REMOVE_MAILING = "removeMailingAction";
	public static final String ACTION_UPDATE_MAILING_ADDRESSE = "updateMailingAddresseAction";
	public static final String ACTION_UPDATE_MAILING_ADDRESSE_BY_CATEGORIES = "updateMailingAddresseByCategoriesAction";
	public static final String ACTION_REMOVE_MAILING_ADDRESSE = "removeMailingAddresseAction";
	public static final String ACTION_REMOVE_MAILING_ADDRESSE_ALL = "removeAllMailingAddresseAction";
	public static final String ACTION_TASK_MAILING = "taskMailingAction";
	public static final String ACTION_UNTASK_MAILING = "untaskMailingAction";
	public static final String ACTION_VIEW_TASKS = "viewTasksAction";
	public static final String ACTION_PLAY_MAILING = "playMailingAction";
	public static final String ACTION_PAUSE_MAILING = "pauseMailingAction";
	public static final String ACTION_SEND_NOW = "sendNowAction";
	
	public static final String ACTION_REMOVE_MAILENTRY = "removeMailEntryAction";
	public static final String ACTION_REMOVE_MAILINGLOG = "removeMailingLogAction";
	public static final String ACTION_REMOVE_ALL_MAILINGLOG = "removeAllMailingLogAction";
	public static final String ACTION_CHECK_EMAILS = "checkEmailsAction";
	public static final String ACTION_CHECK_ALL_EMAILS = "checkAllEmailsAction";
	
	public static final String ACTION_SUBSCRIBE = "subscribeAction";
	public static final String ACTION_UNSUBSCRIBE = "unsubscribeAction";
	
	public static final String ACTION_REINDEX_ADDRESSES = "reindexAddressesAction";
	
	public static final String RESOURCE_EXPORT_ADDRESSE = "exportAddresseResource";
	public static final String RESOURCE_WIDGET_HTML = "getWidgetHTML";
	
	public static final String RESOURCE_JOURNAL_TEMPLATES = "getJournalTemplates";
	public static final String RESOURCE_JOURNAL_CONTENT = "getjournalContent";
	public static final String RESOURCE_JOURNAL_SELECTED_TEMPLATE = "getJournalSelectedTemplateKey";
	public static final String RESOURCE_BODY_BUILD = "bodyBuild";
	
	public static final String RESOURCE_MAILING_STATUSES = "mailingStatus";
	public static final String RESOURCE_PROGRESS = "progress";
	
	public static final String ATTRIBUTE_ADDRESSE = "addresse";
	public static final String ATTRIBUTE_BULLETIN = "bulletin";
	
	public static final String RENDER_ACTION = "renderAction";
	public static final String RENDER_UPDATE_BULLETIN = "updateBulletinRender";

	/**
	 * Liferay scheduler storage type: MEMORY_CLUSTERED keeps scheduled jobs in memory with cluster
	 * coordination rather than persisting them.
	 */
	public static final StorageType STORAGE_TYPE = StorageType.MEMORY_CLUSTERED;
	
	/**
	 * Placeholder markers for bulletin bodies, each wrapped in @ signs so it is unlikely to
	 * collide with ordinary text.
	 */
	public static final String BULLETIN_BODY_NAME = "@name@";
	public static final String BULLETIN_BODY_SURNAME = "@surname@";
	public static final String BULLETIN_BODY_UNSUBSCRIBE = "@unsubscribe@";
	public static final String BULLETIN_BODY_PREVIEW = "@preview@";
	public static final String BULLETIN_BODY_ADDRESSEUUID = "@addresseUuid@";
	public static final String BULLETIN_BODY_BULLETINUUID = "@bulletinUuid@";
	
	/**
	 * Keys under which preference values are saved; changing a key string leaves any value already
	 * saved under the old key unreachable through the new one.
	 */
	public static final String PREFS_NEWSLETTER_JOURNAL_STRUCTURES = "newsletterJournalStructures";
	public static final String PREFS_NEWSLETTER_JOURNAL_PLIDS = "newsletterJournalPlids";
	public static final String PREFS_NEWSLETTER_JOURNAL_PORTLETIDS = "newsletterJournalPortletIds";
	public static final String PREFS_NEWSLETTER_CALEVENT_PLID = "newsletterCalEventPlid";
	public static final String PREFS_NEWSLETTER_CALEVENT_PORTLETID = "newsletterCalEventPortletId";
	public static final String PREFS_NEWSLETTER_BLOG_PLID = "newsletterBlogPlid";
	public static final String PREFS_NEWSLETTER_HIDE_DELETE_ALL_USERS = "newsletterHideDeleteAllUsers";
	public static final String PREFS_NEWSLETTER_BLOG_PORTLETID = "newsletterBlogPortletId";
	public static final String PREFS_NEWSLETTER_DEFAULT_CSS = "newsletterDefaultCss";
	public static final String PREFS_NEWSLETTER_DEFAULT_WIDTH = "newsletterDefaultWidth";
	public static final String PREVIEW_LAYOUT_PLID = "previewLayoutPlid";
	
	public static final String WEBSITE_MEMBER = "websiteMember";
	public static final String ORGANIZATION_MEMBER = "organizationMember";
	public static final String ORGANIZATION_AND_WEBSITE_MEMBER = "organizationAndWebsiteMember";
	
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	
	public static final String PANEL_CATEGORY = "site-apps";
	
	/**
	 * Unlike the constants around them, these two are not final, so any code may reassign them at
	 * run time and every later reader sees the new value.
	 */
	public static long TASK_MAX_ELEMENTS = 20;
	public static long TASK_SLEEP = 2000;
	
	/**
	 * Language keys for the five sending states; getStatusLabel pairs each with the STATUS_ code
	 * of the same suffix.
	 */
	public static final String LABEL_PENDING = "status-pending";
	public static final String LABEL_SENDING = "status-sending";
	public static final String LABEL_PAUSED = "status-paused";
	public static final String LABEL_FINISHED = "status-finished";
	public static final String LABEL_SCHEDULED = "status-scheduled";
	
	/**
	 * Status codes 0 to 4; both helpers below switch on them, so a new code needs a case in each
	 * or it is handled like pending.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_SCHEDULED = 4;
	
	/**
	 * STATUS_PENDING has no case of its own and reaches default together with any unknown code, so
	 * getStatusLabel(4) gives "status-scheduled" while getStatusLabel(0), getStatusLabel(-1) and
	 * getStatusLabel(9) all give "status-pending".
	 */
	public static String getStatusLabel(int status) {
		// This empty initial value is never returned, because every path through the switch
		// assigns the label.
		String label = "";
		
		switch(status) {
			case NewsletterPortletKeys.STATUS_SENDING:
				label = NewsletterPortletKeys.LABEL_SENDING;
			break;
			case NewsletterPortletKeys.STATUS_PAUSED:
				label = NewsletterPortletKeys.LABEL_PAUSED;
			break;
			case NewsletterPortletKeys.STATUS_FINISHED:
				label = NewsletterPortletKeys.LABEL_FINISHED;
			break;
			case NewsletterPortletKeys.STATUS_SCHEDULED:
				label = NewsletterPortletKeys.LABEL_SCHEDULED;
			break;
			default:
				label = NewsletterPortletKeys.LABEL_PENDING;
			break;	
		}
		
		return label;
	}
	
	/**
	 * Same mapping as getStatusLabel but to a Bootstrap-style label class; pending and any unknown
	 * code get an empty string, e.g. getStatusCssClass(3) is "label-success" while
	 * getStatusCssClass(0) is "".
	 */
	public static String getStatusCssClass(int status) {
		String cssClass = "";
		
		switch(status) {
			case NewsletterPortletKeys.STATUS_SENDING:
				cssClass = "label-warning";
			break;
			case NewsletterPortletKeys.STATUS_PAUSED:
				cssClass = "label-important";
			break;
			case NewsletterPortletKeys.STATUS_FINISHED:
				cssClass = "label-success";
			break;
			case NewsletterPortletKeys.STATUS_SCHEDULED:
				cssClass = "label-info";
			break;
			default:
				cssClass = "";
			break;	
		}
		
		return cssClass;
	}
}
