-- A small data set for trying the reports: customer group 1 with two clients and three backup jobs
-- (files, VMware, Hyper-V) that ran over the last seven days. The report config (1, 1, 0) is due today at 08:00.

CREATE TEMP TABLE t AS SELECT extract(epoch from current_date::timestamptz)::bigint AS today;

INSERT INTO managed_servers (managed_server_id, bdr_id) VALUES (0, 'BDR-0001');

INSERT INTO sg_groups (managed_server_id, sg_group_id, sg_group_name, group_role_id, parent_group_id) VALUES
	(0, 1, 'AcmeCustomer', 2, 0),
	(0, 2, 'fileserver01', 3, 1),
	(0, 3, 'vproxy01', 3, 1),
	(0, 4, 'DailyFiles', 4, 2),
	(0, 5, 'VMwareProd', 4, 3),
	(0, 6, 'HyperVLab', 4, 3);

INSERT INTO backup_group_details (managed_server_id, sg_group_id, backup_plugin_type, backup_type, is_backup_copy, disk_space_used, original_size_protected) VALUES
	(0, 4, 0, 0, 0, 1073741824, 4294967296),
	(0, 5, 12, 1, 0, 32212254720, 128849018880),
	(0, 6, 16, 1, 0, 10737418240, 42949672960);

INSERT INTO plugin_configured_unit_details (managed_server_id, client_name, backup_name, is_vm_replication) VALUES
	(0, 'fileserver01', 'DailyFiles', 0),
	(0, 'vproxy01', 'VMwareProd', 0),
	(0, 'vproxy01', 'HyperVLab', 0);

INSERT INTO client_backup_config (managed_server_id, client_name, backup_name, created_time)
SELECT 0, v.client, v.backup, t.today - 30*86400 FROM t, (VALUES ('fileserver01', 'DailyFiles'), ('vproxy01', 'VMwareProd'), ('vproxy01', 'HyperVLab')) AS v(client, backup);

INSERT INTO incremental_backup_report (client_name, backup_name, full_backup_id, incremental_backup_id, backup_start_time, backup_end_time,
	backup_status, error_code, remarks, disk_space_used, original_file_size, no_of_files_added, no_of_files_modified, no_of_files_skipped, no_of_folders_skipped)
SELECT v.client, v.backup, v.full_id, v.incr_id, t.today - v.days_ago*86400 + v.start_sec, t.today - v.days_ago*86400 + v.start_sec + v.duration,
	v.status, v.error_code, v.remarks, v.disk_used, v.orig_size, v.added, v.modified, v.skipped, v.skipped_folders
FROM t, (VALUES
	('fileserver01', 'DailyFiles', 1, 0, 7, 3600, 1500, 1, 0, 'Backup completed successfully', 524288000, 2147483648, 12000, 0, 0, 0),
	('fileserver01', 'DailyFiles', 1, 1, 6, 3600, 300, 1, 0, 'Backup completed successfully', 10485760, 52428800, 40, 85, 0, 0),
	('fileserver01', 'DailyFiles', 1, 2, 5, 3600, 320, 1, 0, 'Backup completed successfully', 12582912, 62914560, 52, 77, 0, 0),
	('fileserver01', 'DailyFiles', 1, 3, 4, 3600, 45, 0, 117004, 'Source volume D: is not accessible', 0, 0, 0, 0, 0, 0),
	('fileserver01', 'DailyFiles', 1, 4, 4, 46800, 410, 1, 0, 'Backup completed successfully', 15728640, 83886080, 61, 120, 0, 0),
	('fileserver01', 'DailyFiles', 1, 5, 3, 3600, 350, 22, 0, 'Backup completed with warnings: 3 locked files were skipped', 9437184, 41943040, 20, 64, 3, 0),
	('fileserver01', 'DailyFiles', 1, 6, 2, 3600, 380, 9, 0, 'Backup partially completed: folder E:\Shares\HR was skipped', 7340032, 31457280, 18, 51, 12, 1),
	('fileserver01', 'DailyFiles', 1, 7, 1, 3600, 60, 0, 102033, 'Connection to the backup server timed out', 0, 0, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 1, 0, 7, 7200, 5400, 1, 0, 'Backup completed successfully', 21474836480, 85899345920, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 1, 1, 6, 7200, 900, 1, 0, 'Backup completed successfully', 1073741824, 4294967296, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 1, 2, 5, 7200, 960, 1, 0, 'Backup completed successfully', 1181116006, 4831838208, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 1, 3, 4, 7200, 120, 0, 119008, 'Snapshot creation failed on host esx01.lab', 0, 0, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 2, 0, 3, 7200, 5700, 1, 0, 'Backup completed successfully', 22548578304, 88046829568, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 2, 1, 2, 7200, 870, 1, 0, 'Backup completed successfully', 966367641, 3865470566, 0, 0, 0, 0),
	('vproxy01', 'VMwareProd', 2, 2, 1, 7200, 930, 22, 0, 'Backup completed with warnings on 1 VM', 1030792151, 4123168604, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 0, 7, 10800, 2400, 1, 0, 'Backup completed successfully', 8589934592, 34359738368, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 1, 6, 10800, 420, 1, 0, 'Backup completed successfully', 536870912, 2147483648, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 2, 5, 10800, 450, 9, 0, 'Backup partially completed', 429496729, 1717986918, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 3, 4, 10800, 400, 1, 0, 'Backup completed successfully', 483183820, 1932735283, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 4, 3, 10800, 390, 1, 0, 'Backup completed successfully', 472446402, 1889785610, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 5, 2, 10800, 80, 0, 130006, 'Hyper-V VSS writer failed', 0, 0, 0, 0, 0, 0),
	('vproxy01', 'HyperVLab', 1, 6, 1, 10800, 410, 1, 0, 'Backup completed successfully', 494927872, 1979711488, 0, 0, 0, 0)
) AS v(client, backup, full_id, incr_id, days_ago, start_sec, duration, status, error_code, remarks, disk_used, orig_size, added, modified, skipped, skipped_folders);

INSERT INTO backup_host_master (managed_server_id, backup_host_id, backup_group_id, parent_host_uuid, configured_host_name, data_src_mc_id) VALUES
	(0, 1, 4, 'host-fs01', 'fileserver01', 1),
	(0, 2, 5, 'host-esx01', 'esx01.lab', 2),
	(0, 3, 6, 'host-hv01', 'hyperv01.lab', 3);

INSERT INTO backup_vm_master (managed_server_id, backup_host_id, backup_group_id, vm_uuid, vm_name, data_src_mc_id, data_src_id, entity_type) VALUES
	(0, 2, 5, 'vm-web01', 'web01', 2, 1, 0),
	(0, 2, 5, 'vm-db01', 'db01', 2, 2, 0),
	(0, 2, 5, 'vm-tmpl01', 'tmpl-w2k22', 2, 3, 1),
	(0, 3, 6, 'vm-lab01', 'lab01', 3, 1, 0),
	(0, 3, 6, 'vm-lab02', 'lab02', 3, 2, 0);

-- one row a machine for each run of its job, with the job's outcome
INSERT INTO vm_level_backup_report (client_name, backup_name, full_backup_id, incremental_backup_id, vm_uuid, guest_machine_name, host_machine_name,
	plugin_type, entity_type, backup_status, start_time, end_time, vm_data_size, processed_size, transferred_size, current_vm_size,
	guest_os_type, guest_os_version, vm_ip_address, proxy_agent, error_code, remarks)
SELECT r.client_name, r.backup_name, r.full_backup_id, r.incremental_backup_id, v.uuid, v.name, v.host,
	v.plugin, v.entity, CASE r.backup_status WHEN 22 THEN 5 ELSE r.backup_status END, r.backup_start_time + v.start_offset, r.backup_end_time,
	v.size, r.original_file_size / v.share, r.disk_space_used / v.share, v.size, 1, v.os, v.ip, 'vproxy01', r.error_code, r.remarks
FROM incremental_backup_report r JOIN (VALUES
	('DailyFiles', 'host-fs01', 'fileserver01', 'fileserver01', 0, 0, 4294967296, 1, 0, 'Windows Server 2022', '192.0.2.10'),
	('VMwareProd', 'vm-web01', 'web01', 'esx01.lab', 12, 0, 42949672960, 2, 0, 'Ubuntu 24.04', '192.0.2.21'),
	('VMwareProd', 'vm-db01', 'db01', 'esx01.lab', 12, 0, 64424509440, 2, 60, 'Windows Server 2022', '192.0.2.22'),
	('VMwareProd', 'vm-tmpl01', 'tmpl-w2k22', 'esx01.lab', 12, 1, 21474836480, 4, 120, 'Windows Server 2022', ''),
	('HyperVLab', 'vm-lab01', 'lab01', 'hyperv01.lab', 16, 0, 21474836480, 2, 0, 'Windows 11', '192.0.2.31'),
	('HyperVLab', 'vm-lab02', 'lab02', 'hyperv01.lab', 16, 0, 21474836480, 2, 30, 'Debian 12', '192.0.2.32')
) AS v(backup, uuid, name, host, plugin, entity, size, share, start_offset, os, ip) ON v.backup = r.backup_name;

UPDATE vm_level_backup_report SET backup_status = -1, error_code = 0, remarks = 'VM was not processed'
	WHERE vm_uuid = 'vm-db01' AND full_backup_id = 1 AND incremental_backup_id = 3;
UPDATE vm_level_backup_report SET backup_status = 1, remarks = 'Backup completed successfully'
	WHERE backup_name = 'VMwareProd' AND vm_uuid <> 'vm-db01' AND full_backup_id = 2 AND incremental_backup_id = 2;
UPDATE vm_level_backup_report SET remarks = 'VMware Tools is not running in the guest'
	WHERE vm_uuid = 'vm-db01' AND full_backup_id = 2 AND incremental_backup_id = 2;

INSERT INTO sgmailer_configuration (managed_server_id, sg_group_id, smtp_server_name, sender_mail_id, port_number, is_authenticated,
	authentication_type, user_name, password, is_mailer_enabled, mailer_type, ssl_status, php_mailer_url) VALUES
	(0, 1, 'smtp.acme.example', 'bdr-reports@acme.example', 587, 1, 'LOGIN', 'bdr-reports@acme.example',
	'\x0b000000f66165380dc731145a3da8cf22f2ed19', 1, 1, 1, '');

INSERT INTO email_report_config (managed_server_id, sg_group_id, report_config_id, report_type, report_name, report_description,
	email_recipients, filter_details, schedule_details, next_schedule_time)
SELECT 0, 1, 1, 1, 'Acme weekly backup report', 'Backup jobs of AcmeCustomer',
	'backup-admin@acme.example,ops@acme.example', '{"AllStatus":"1","AllPluginType":"1","TrendType":"1"}',
	'{"scheduletype":2,"dayofschedule":2,"time":800}', t.today + 8*3600
FROM t;
