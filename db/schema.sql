-- Tables of the AcmeBDR database that the e-mail reports and the vacuum process read,
-- with the columns that their queries use.

CREATE TABLE sg_groups (
	managed_server_id	integer NOT NULL DEFAULT 0,
	sg_group_id		integer NOT NULL,
	sg_group_name		varchar(256) NOT NULL,
	group_role_id		integer NOT NULL,
	parent_group_id		integer NOT NULL DEFAULT 0,
	PRIMARY KEY (managed_server_id, sg_group_id)
);

CREATE TABLE managed_servers (
	managed_server_id	integer PRIMARY KEY,
	bdr_id			varchar(64) NOT NULL
);

CREATE TABLE email_report_config (
	managed_server_id	integer NOT NULL DEFAULT 0,
	sg_group_id		integer NOT NULL,
	report_config_id	integer NOT NULL,
	report_type		integer NOT NULL,
	report_name		varchar(256) NOT NULL DEFAULT '',
	report_description	varchar(1024) NOT NULL DEFAULT '',
	email_recipients	varchar(2048) NOT NULL DEFAULT '',
	filter_details		json,
	schedule_details	json,
	next_schedule_time	bigint NOT NULL DEFAULT 0,
	PRIMARY KEY (managed_server_id, sg_group_id, report_config_id)
);

CREATE TABLE sgmailer_configuration (
	managed_server_id	integer NOT NULL DEFAULT 0,
	sg_group_id		integer NOT NULL,
	smtp_server_name	varchar(256),
	sender_mail_id		varchar(256),
	port_number		integer,
	is_authenticated	integer,
	authentication_type	varchar(32),
	user_name		varchar(256),
	password		bytea NOT NULL DEFAULT '',
	is_mailer_enabled	integer,
	mailer_type		integer,
	ssl_status		integer,
	php_mailer_url		varchar(1024),
	PRIMARY KEY (managed_server_id, sg_group_id)
);

CREATE TABLE backup_group_details (
	managed_server_id	integer NOT NULL DEFAULT 0,
	sg_group_id		integer NOT NULL,
	backup_plugin_type	integer NOT NULL,
	backup_type		integer NOT NULL DEFAULT 0,
	is_backup_copy		integer NOT NULL DEFAULT 0,
	disk_space_used		bigint DEFAULT 0,
	original_size_protected	bigint DEFAULT 0,
	PRIMARY KEY (managed_server_id, sg_group_id)
);

CREATE TABLE plugin_configured_unit_details (
	managed_server_id	integer NOT NULL DEFAULT 0,
	client_name		varchar(256) NOT NULL,
	backup_name		varchar(256) NOT NULL,
	is_vm_replication	integer NOT NULL DEFAULT 0
);

CREATE TABLE client_backup_config (
	managed_server_id	integer NOT NULL DEFAULT 0,
	client_name		varchar(256) NOT NULL,
	backup_name		varchar(256) NOT NULL,
	created_time		bigint
);

CREATE TABLE incremental_backup_report (
	managed_server_id	integer NOT NULL DEFAULT 0,
	customer_id		integer NOT NULL DEFAULT 1,
	client_name		varchar(256) NOT NULL,
	backup_name		varchar(256) NOT NULL,
	full_backup_id		integer NOT NULL,
	incremental_backup_id	integer NOT NULL,
	backup_start_time	bigint NOT NULL,
	backup_end_time		bigint,
	backup_status		integer,
	error_code		bigint DEFAULT 0,
	remarks			varchar(2048),
	disk_space_used		bigint DEFAULT 0,
	original_file_size	bigint DEFAULT 0,
	no_of_files_added	bigint DEFAULT 0,
	no_of_files_modified	bigint DEFAULT 0,
	no_of_files_skipped	bigint DEFAULT 0,
	no_of_folders_skipped	bigint DEFAULT 0
);

CREATE TABLE vm_level_backup_report (
	managed_server_id	integer NOT NULL DEFAULT 0,
	customer_id		integer NOT NULL DEFAULT 1,
	client_name		varchar(256) NOT NULL,
	backup_name		varchar(256) NOT NULL,
	full_backup_id		integer NOT NULL,
	incremental_backup_id	integer NOT NULL,
	vm_uuid			varchar(128) NOT NULL,
	guest_machine_name	varchar(256),
	host_machine_name	varchar(256),
	plugin_type		integer NOT NULL,
	entity_type		integer DEFAULT 0,
	backup_status		integer,
	start_time		bigint,
	end_time		bigint,
	vm_data_size		bigint DEFAULT 0,
	processed_size		bigint DEFAULT 0,
	transferred_size	bigint DEFAULT 0,
	current_vm_size		bigint DEFAULT 0,
	download_size		bigint DEFAULT 0,
	guest_os_type		integer DEFAULT 0,
	guest_os_version	varchar(128),
	vm_ip_address		varchar(64),
	delete_status		integer DEFAULT 0,
	proxy_agent		varchar(256),
	error_code		bigint DEFAULT 0,
	remarks			varchar(2048)
);

CREATE TABLE client_report_details (
	managed_server_id	integer NOT NULL DEFAULT 0,
	customer_id		integer NOT NULL DEFAULT 1,
	client_name		varchar(256) NOT NULL,
	backup_name		varchar(256) NOT NULL,
	schedule_start_time	bigint,
	no_of_attempts		integer,
	report_status		integer
);

CREATE TABLE backup_host_master (
	managed_server_id	integer NOT NULL DEFAULT 0,
	backup_host_id		integer NOT NULL,
	backup_group_id		integer NOT NULL,
	parent_host_uuid	varchar(128),
	configured_host_name	varchar(256),
	data_src_mc_id		integer DEFAULT 0
);

CREATE TABLE backup_vm_master (
	managed_server_id	integer NOT NULL DEFAULT 0,
	backup_host_id		integer NOT NULL,
	backup_group_id		integer NOT NULL,
	vm_uuid			varchar(128) NOT NULL,
	vm_name			varchar(256),
	data_src_mc_id		integer DEFAULT 0,
	data_src_id		integer DEFAULT 0,
	entity_type		integer DEFAULT 0
);

CREATE TABLE sg_group_mapping_details (
	managed_server_id	integer NOT NULL DEFAULT 0,
	group_id		integer NOT NULL,
	item_group_id		integer NOT NULL,
	type			integer NOT NULL
);

CREATE TABLE sg_group_host_details (
	managed_server_id	integer NOT NULL DEFAULT 0,
	group_id		integer NOT NULL,
	backup_id		integer NOT NULL
);
