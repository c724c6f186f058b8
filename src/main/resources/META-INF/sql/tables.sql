create table Newsletter_Addresse (addresseId bigint not null primary key, uuid_ varchar(75), name varchar(255), surname varchar(255), email varchar(255));

create table Newsletter_Bulletin (bulletinId bigint not null primary key, uuid_ varchar(75), groupId bigint, name varchar(255), createDate timestamp);

create table Newsletter_Mailing (mailingId bigint not null primary key, bulletinId bigint, status integer, startDate timestamp, email varchar(255), emailName varchar(255));

create table Newsletter_Mailing_Addresse (mailingId bigint not null, addresseId bigint not null, primary key (mailingId, addresseId));

create table Newsletter_MailEntry (mailEntryId bigint not null primary key, mailingId bigint, addresseId bigint, email varchar(255), bulletinUuid varchar(75), sending boolean, sendDate timestamp);
