/*
 * Runs the services' SQL on the portal's database. update and the query helpers each open and
 * close their own connection, bind values by position through _prepare, and turn any SQLException
 * into an unchecked SystemException, so service methods declare none. query maps each row to a new
 * model by reflection, which needs a public no-argument constructor and a public setter for each
 * column to be filled. createTables runs at portlet activation and in test setup.
 */
package as.asac.newsletter.service;

import com.liferay.petra.function.UnsafeFunction;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The module's tables in the portal's database: creates those that are missing from
 * META-INF/sql/tables.sql, and runs the services' statements with their values as parameters.
 */
public class NewsletterTables {

	public static void createTables() throws IOException, SQLException {
		String sql;

		try (InputStream inputStream = NewsletterTables.class.getResourceAsStream(
				"/META-INF/sql/tables.sql")) {

			sql = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		}

		try (Connection connection = DataAccess.getConnection();
			Statement statement = connection.createStatement()) {

			// Table names are gathered lower-cased, so the check below ignores how the database
			// cases them.
			Set<String> tableNames = new HashSet<>();

			try (ResultSet resultSet = connection.getMetaData().getTables(
					null, null, null, null)) {

				while (resultSet.next()) {
					tableNames.add(
						StringUtil.toLowerCase(resultSet.getString("TABLE_NAME")));
				}
			}

			// Each piece between semicolons is taken as a create table statement whose third word
			// is the table name: create table Newsletter_Bulletin ( gives Newsletter_Bulletin. A
			// blank piece, such as the one after the last semicolon, gives one word and is
			// skipped.
			for (String createTable : sql.split(";")) {
				String[] words = createTable.trim().split("\\s+");

				if ((words.length > 2) &&
					!tableNames.contains(StringUtil.toLowerCase(words[2]))) {

					statement.executeUpdate(createTable);
				}
			}
		}
	}

	/**
	 * count(*) returns exactly one row, so its first column is the count.
	 */
	protected static int count(String sql, Object... values) {
		return _query(sql, resultSet -> resultSet.getInt(1), values).get(0);
	}

	/**
	 * The rows as models: each column goes to the setter of its name, less any underscore.
	 */
	protected static <T> List<T> query(
		Class<T> modelClass, String sql, Object... values) {

		return _query(
			sql,
			resultSet -> {
				try {
					T model = modelClass.getConstructor().newInstance();
					ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

					for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
						// A label such as uuid_ becomes setuuid, which matches setUuid ignoring
						// case; a column with no matching setter is left out.
						String name = "set" + StringUtil.removeChar(
							resultSetMetaData.getColumnLabel(i), '_');

						for (Method method : modelClass.getMethods()) {
							if (StringUtil.equalsIgnoreCase(method.getName(), name)) {
								Class<?> type = method.getParameterTypes()[0];

								// Date setters are given a Timestamp, itself a Date, so the value
								// keeps its time of day.
								if (type == Date.class) {
									type = Timestamp.class;
								}

								// wrap turns a primitive parameter type into its box, for example
								// long into Long, so getObject is asked for a reference type,
								// which invoke unboxes again for the setter.
								method.invoke(
									model,
									resultSet.getObject(
										i, MethodType.methodType(type).wrap().returnType()));
							}
						}
					}

					return model;
				}
				catch (ReflectiveOperationException reflectiveOperationException) {
					// Rethrown as SQLException to fit the row mapper, so _query turns it into a
					// SystemException like any database error.
					throw new SQLException(reflectiveOperationException);
				}
			},
			values);
	}

	protected static int update(String sql, Object... values) {
		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = _prepare(
				connection, sql, values)) {

			return preparedStatement.executeUpdate();
		}
		catch (SQLException sqlException) {
			throw new SystemException(sqlException);
		}
	}

	private static <T> List<T> _query(
		String sql, UnsafeFunction<ResultSet, T, SQLException> rowMapper,
		Object... values) {

		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = _prepare(
				connection, sql, values);
			ResultSet resultSet = preparedStatement.executeQuery()) {

			// A new ArrayList, so callers may sort the result in place.
			List<T> rows = new ArrayList<>();

			while (resultSet.next()) {
				rows.add(rowMapper.apply(resultSet));
			}

			return rows;
		}
		catch (SQLException sqlException) {
			throw new SystemException(sqlException);
		}
	}

	private static PreparedStatement _prepare(
			Connection connection, String sql, Object... values)
		throws SQLException {

		PreparedStatement preparedStatement = connection.prepareStatement(sql);

		for (int i = 0; i < values.length; i++) {
			Object value = values[i];

			// A java.util.Date is bound as a Timestamp so that both date and time reach the
			// column; JDBC indexes start at 1, so values[0] fills the first ?.
			if (value instanceof Date) {
				value = new Timestamp(((Date)value).getTime());
			}

			preparedStatement.setObject(i + 1, value);
		}

		return preparedStatement;
	}

}
