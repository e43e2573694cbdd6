create table if not exists "group_nav" (
   "key"                  integer primary key autoincrement,
   "groupid"              varchar(64),
   "name"                 nvarchar(128),
   "imgpath"              varchar(256),
   "user"                 char(11),
   "tels"                 text,
   "count"                integer default 0
);
create table if not exists "group_member" (
   "key"                  integer primary key autoincrement,
   "groupid"              varchar(64),
   "enable"               integer default 1,
   "tel"                  varchar(32),
   "user"                 char(11)
);
create table if not exists "group_opt" (
   "seq"                  integer primary key autoincrement,
   "groupid"              varchar(64),
   "desc"                 nvarchar(256),
   "opttimedes"           varchar(64),
   "optmillis"            integer,
   "user"                 char(11)
);
create table if not exists "conf" (
   "confid"               varchar(64),
   "st"                   integer,
   "et"                   integer,
   "confmbmode"           integer,
   "confmastertel"        varchar(32),
   "calllen"              varchar(32),
   "conflogdesc"          nvarchar(256),
   "cleardesc"            nvarchar(256),
   "user"                 char(11),
   "tels"                 text,
   "count"                integer
);
create table if not exists "conf_detail" (
   "seqid"                varchar(64),
   "tel"                  varchar(32),
   "st"                   integer,
   "conflogdesc"          nvarchar(256),
   "confid"               varchar(64),
   "user"                 char(11),
   "drawable"             integer,
   "position"             integer
);
create table if not exists "conf_alias" (
   "user"                 char(11),
   "confid"               varchar(64),
   "name"                 nvarchar(128)
);
