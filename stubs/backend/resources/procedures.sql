-- Stand-in for the app's backend server, written from the app's calls: the procedures it calls.
-- Read by com.valtavel.backend.Procedures. Format:
--   -- @proc Name            starts a procedure (names match without case)
--   STATEMENT;               SQL ending with ";" at the end of a line, run in order in one transaction
--   -- @set Name            the next statement is a query whose rows go back as the set Name
--   -- @return Name         the same, and the procedure ends after it
--   -- @if CONDITION        the next statement runs only when the SQL condition holds
--   -- @if-block CONDITION  ... -- @end-block: the statements between run only when it held at the start
-- :Name stands for the call's @Name value (case ignored; NULL when the call has no such parameter;
-- the uploaded bytes for @X=$%$File$%$). :ServerApiPath is this server's base URL as the app reached it.
-- Values come as text: compare ids with CAST(:X AS INT). "Command" '1' = done, else the app shows Msg.
-- A set named PushNotification makes the app call pushnotifyv3.php, UpdateStatus makes it call status.php.

-- ========================================================================== registration

-- @proc CIPL_Proc_User_Validate_QRCode
-- WelocomeScreen: the scanned (decrypted) manager's code; PIC/Vendor/DS/Biker = the roles it signs up.
-- @if NOT EXISTS (SELECT 1 FROM users m JOIN user_types t ON t.UserType = m.UserType WHERE m.QRCode = :QRCode AND m.RegistryStage = 1 AND t.CanRegister IS NOT NULL)
-- @return Result
SELECT '0' AS Command, 'Invalid QR code. Please scan your manager''s QR code.' AS Msg;
-- @if EXISTS (SELECT 1 FROM users WHERE PhoneNo = :PhoneNo AND RegistryStage IN (0, 1))
-- @return Result
SELECT '0' AS Command, 'The phone number ' || :PhoneNo || ' is already registered.' AS Msg;
-- @return Result
SELECT '1' AS Command, 'Select your role' AS Msg,
       CASE t.CanRegister WHEN 2 THEN '1' ELSE '0' END AS PIC,
       CASE t.CanRegister WHEN 3 THEN '1' ELSE '0' END AS Vendor,
       CASE t.CanRegister WHEN 4 THEN '1' ELSE '0' END AS DS,
       CASE t.CanRegister WHEN 5 THEN '1' ELSE '0' END AS Biker
  FROM users m JOIN user_types t ON t.UserType = m.UserType
 WHERE m.QRCode = :QRCode;

-- @proc CIPL_Proc_RegisterUser_GetFormData
-- RegistrationForm: the manager's organisations to pick from, and the ID documents.
-- @set OrgData
SELECT o.OrgID, o.OrgCode, o.OrgName, '0' AS Selected
  FROM users m JOIN user_orgs mo ON mo.UserID = m.UserID JOIN orgs o ON o.OrgID = mo.OrgID
 WHERE m.QRCode = :QRCode
 ORDER BY o.OrgCode;
-- @set ID
SELECT IDName, IDType, Front AS front, Back AS back FROM id_types ORDER BY IDType;

-- @proc CIPL_Proc_Attachment_Add_Submit
-- RegistrationForm: an ID picture (@Attachment = the uploaded bytes); the form sends back AttachmentID.
-- @if :Attachment IS NULL
-- @return Result
SELECT '0' AS Command, 'No file was uploaded' AS Msg, NULL AS AttachmentID;
INSERT INTO attachments (AttachmentID, Type, Attachment, Extension, Filename, UserID, CreatedAt)
SELECT COALESCE(MAX(AttachmentID), 0) + 1, :Type, :Attachment, NULLIF(:Extension, '-1'), NULLIF(:Filename, '-1'),
       NULLIF(:UserID, '-1'), LOCALTIMESTAMP
  FROM attachments;
-- @return Result
SELECT '1' AS Command, 'Document uploaded' AS Msg, MAX(AttachmentID) AS AttachmentID FROM attachments;

-- @proc CIPL_Proc_RegisterUser_Submit
-- RegistrationForm: the new user waits for the approval of the manager whose QR code was scanned.
-- "-1" stands for an empty field. The reply is what saveDataFromResult keeps.
-- @if NOT EXISTS (SELECT 1 FROM users m JOIN user_types t ON t.UserType = m.UserType WHERE m.QRCode = :QRCode AND m.RegistryStage = 1 AND t.CanRegister = CAST(:UserType AS INT))
-- @return Result
SELECT '0' AS Command, 'This QR code cannot register a ' || COALESCE((SELECT TypeName FROM user_types WHERE CAST(UserType AS VARCHAR) = :UserType), 'user') || '. Please scan your manager''s QR code again.' AS Msg;
-- @if EXISTS (SELECT 1 FROM users WHERE PhoneNo = :PhoneNo AND RegistryStage IN (0, 1))
-- @return Result
SELECT '0' AS Command, 'The phone number ' || :PhoneNo || ' is already registered.' AS Msg;
INSERT INTO users (UserID, FirstName, LastName, UserType, PhoneNo, EmailID, Address, BikeNo, IDType, IDNo, IDFront, IDBack,
                   ManagerID, QRCode, RegistryStage, DeviceID, Photo, PhotoVersion, CreatedAt)
SELECT COALESCE(MAX(UserID), 0) + 1, :FirstName, :LastName, CAST(:UserType AS INT), :PhoneNo, NULLIF(:EmailID, '-1'),
       NULLIF(:Address, '-1'), NULLIF(:BikeNo, '-1'), NULLIF(:IDType, '-1'), NULLIF(:IDNo, '-1'), NULLIF(:IDFront, '-1'),
       NULLIF(:IDBack, '-1'), (SELECT UserID FROM users WHERE QRCode = :QRCode),
       CASE WHEN CAST(:UserType AS INT) < 5
            THEN 'CIPL-' || (COALESCE(MAX(UserID), 0) + 1) || '-' || UPPER(SUBSTRING(REPLACE(CAST(RANDOM_UUID() AS VARCHAR), '-', ''), 1, 8)) END,
       0, :DeviceID, :Photo, 0, LOCALTIMESTAMP
  FROM users;
UPDATE users SET PhotoVersion = 1 WHERE UserID = (SELECT MAX(UserID) FROM users) AND Photo IS NOT NULL;
INSERT INTO user_orgs (UserID, OrgID)
SELECT DISTINCT (SELECT MAX(UserID) FROM users), o.OrgID
  FROM SYSTEM_RANGE(1, LIST_COUNT(:OrgIds, ',')) r
  JOIN orgs o ON CAST(o.OrgID AS VARCHAR) = TRIM(LIST_ITEM(:OrgIds, ',', r.X));
INSERT INTO approvals (RecID, ApprovalType, EmpID, SentByEmpID, ApprovalEmpID, ApprovalStage, CreatedAt)
SELECT (SELECT COALESCE(MAX(RecID), 0) + 1 FROM approvals), 1, u.UserID, u.UserID, u.ManagerID, 0, LOCALTIMESTAMP
  FROM users u WHERE u.UserID = (SELECT MAX(UserID) FROM users);
INSERT INTO notifications (NotificationID, ToUserID, Title, Message, CreatedAt)
SELECT (SELECT COALESCE(MAX(NotificationID), 0) + 1 FROM notifications), u.ManagerID, 'New registration',
       u.FirstName || ' ' || u.LastName || ' (' || t.TypeName || ') is waiting for your approval', LOCALTIMESTAMP
  FROM users u JOIN user_types t ON t.UserType = u.UserType WHERE u.UserID = (SELECT MAX(UserID) FROM users);
-- @set Result
SELECT '1' AS Command,
       'Registration submitted. You can start once ' || m.FirstName || ' ' || m.LastName || ' approves it.' AS Msg,
       u.UserID, u.PhoneNo, u.FirstName, u.LastName, u.UserType, u.ShiftStatus, u.CheckinTime, u.CheckoutTime,
       c.ClientName, c.ChallanLocationRange, c.LiveLocationStatus, c.OrgDB, CAST(:ServerApiPath AS VARCHAR) AS ApiPath
  FROM user_info u JOIN users m ON m.UserID = u.ManagerID CROSS JOIN config c
 WHERE u.UserID = (SELECT MAX(UserID) FROM users);
-- @set PushNotification
SELECT NotificationID, ToUserID, Title, Message FROM notifications WHERE NotificationID = (SELECT MAX(NotificationID) FROM notifications);

-- ========================================================================== users

-- @proc CIPL_Proc_User_Information_GetValue
-- UserProfile: @EmpID's details as seen by @UserID (a direct manager may edit or remove them).
-- @set BasicInfo
SELECT u.FirstName, u.LastName, u.UserType, u.UserID AS EmpID, u.ShiftStatus AS CurShiftStatus, u.RegistryStage,
       u.CheckinTime AS CurShiftOpenTime, u.CheckoutTime AS CurCheckoutTime, u.EmailID, u.Address, u.IDFront, u.IDBack,
       u.IDTypeName, u.OrgCodes, u.BikeNo, u.IDNo, u.PhoneNo,
       CASE WHEN u.ManagerID = CAST(:UserID AS INT) AND u.RegistryStage = 1 THEN '1' ELSE '0' END AS AllowRemoveEmp,
       CASE WHEN u.ManagerID = CAST(:UserID AS INT) AND u.RegistryStage IN (0, 1) THEN '1' ELSE '0' END AS AllowEditEmp,
       CASE WHEN u.UserType < 5 THEN (SELECT COUNT(*) FROM users s WHERE s.ManagerID = u.UserID AND s.RegistryStage = 1) END AS EmpSubordinates
  FROM user_info u
 WHERE u.UserID = CAST(:EmpID AS INT);
-- @set Challans
SELECT COUNT(CASE WHEN Status IN (0, 1) THEN 1 END) AS PendingChallanCount,
       COUNT(CASE WHEN Status NOT IN (0, 1) THEN 1 END) AS ClosedChallanCount
  FROM challans WHERE AllocatedToEmpID = CAST(:EmpID AS INT);

-- @proc CIPL_Proc_User_Remove_Submit
-- @if NOT EXISTS (SELECT 1 FROM users WHERE UserID = CAST(:EmpID AS INT) AND ManagerID = CAST(:UserID AS INT) AND RegistryStage = 1)
-- @return Result
SELECT '0' AS Command, 'You cannot remove this user' AS Msg;
UPDATE users SET RegistryStage = -2 WHERE UserID = CAST(:EmpID AS INT);
-- @return Result
SELECT '1' AS Command, FirstName || ' ' || LastName || ' has been removed' AS Msg FROM users WHERE UserID = CAST(:EmpID AS INT);

-- @proc CIPL_Proc_User_SetPhotoV2
-- UserProfile: a new photo of @EmpID; RevNo = its new version.
-- @if NOT EXISTS (SELECT 1 FROM users WHERE UserID = CAST(:EmpID AS INT)) OR :Photo IS NULL
-- @return Result
SELECT '0' AS Command, 'The photo could not be saved' AS Msg;
UPDATE users SET Photo = :Photo, PhotoVersion = PhotoVersion + 1 WHERE UserID = CAST(:EmpID AS INT);
-- @return Result
SELECT '1' AS Command, 'Profile photo updated' AS Msg, PhotoVersion AS RevNo FROM users WHERE UserID = CAST(:EmpID AS INT);

-- @proc CIPL_Proc_User_GetPhotoV2
-- FetcherServiceV2: @EmpIDs and @Vers are parallel lists ("12,40" / "3,-1"); one photo per call, of the
-- first employee whose version differs, until nothing is left: then the "Synced" column.
-- @if EXISTS (SELECT 1 FROM SYSTEM_RANGE(1, LIST_COUNT(:EmpIDs, ',')) r JOIN users u ON CAST(u.UserID AS VARCHAR) = TRIM(LIST_ITEM(:EmpIDs, ',', r.X)) WHERE CAST(u.PhotoVersion AS VARCHAR) <> COALESCE(TRIM(LIST_ITEM(:Vers, ',', r.X)), ''))
-- @return Photo
SELECT u.UserID AS EmpID, COALESCE(u.Photo, X'') AS Photo, u.PhotoVersion
  FROM SYSTEM_RANGE(1, LIST_COUNT(:EmpIDs, ',')) r
  JOIN users u ON CAST(u.UserID AS VARCHAR) = TRIM(LIST_ITEM(:EmpIDs, ',', r.X))
 WHERE CAST(u.PhotoVersion AS VARCHAR) <> COALESCE(TRIM(LIST_ITEM(:Vers, ',', r.X)), '')
 ORDER BY r.X
 LIMIT 1;
-- @return Photo
SELECT '1' AS Synced, (SELECT COALESCE(SUM(PhotoVersion), 0) FROM users) AS OrgPhotoVersion;

-- @proc CIPL_Proc_User_EditProfile_GetData
-- EditUserProfile: the organisations the editor or the employee has (Selected = the employee's).
-- @set OrgData
SELECT o.OrgID, o.OrgCode, o.OrgName,
       CASE WHEN EXISTS (SELECT 1 FROM user_orgs e WHERE e.UserID = CAST(:EmpID AS INT) AND e.OrgID = o.OrgID) THEN '1' ELSE '0' END AS Selected
  FROM orgs o
 WHERE o.OrgID IN (SELECT OrgID FROM user_orgs WHERE UserID IN (CAST(:UserID AS INT), CAST(:EmpID AS INT)))
 ORDER BY o.OrgCode;
-- @set UserDetails
SELECT FirstName AS Firstname, LastName, EmailID, PhoneNo, OrgCodes, OrgIds, UserType
  FROM user_info WHERE UserID = CAST(:EmpID AS INT);

-- @proc CIPL_Proc_User_EditProfile_Submit
-- EditUserProfile: by the employee's manager (or the employee); @OrgIds "1,2" ("-1" or empty: unchanged).
-- @if NOT EXISTS (SELECT 1 FROM users WHERE UserID = CAST(:EmpID AS INT) AND (ManagerID = CAST(:UserID AS INT) OR UserID = CAST(:UserID AS INT)))
-- @return Result
SELECT '0' AS Command, 'You cannot edit this user' AS Msg;
-- @if EXISTS (SELECT 1 FROM users WHERE PhoneNo = :PhoneNo AND UserID <> CAST(:EmpID AS INT) AND RegistryStage IN (0, 1))
-- @return Result
SELECT '0' AS Command, 'The phone number ' || :PhoneNo || ' belongs to another user' AS Msg;
UPDATE users SET EmailID = COALESCE(NULLIF(:EmailID, ''), EmailID), PhoneNo = COALESCE(NULLIF(:PhoneNo, ''), PhoneNo)
 WHERE UserID = CAST(:EmpID AS INT);
-- @if LIST_COUNT(NULLIF(:OrgIds, '-1'), ',') > 0
DELETE FROM user_orgs WHERE UserID = CAST(:EmpID AS INT);
-- @if LIST_COUNT(NULLIF(:OrgIds, '-1'), ',') > 0
INSERT INTO user_orgs (UserID, OrgID)
SELECT DISTINCT CAST(:EmpID AS INT), o.OrgID
  FROM SYSTEM_RANGE(1, LIST_COUNT(:OrgIds, ',')) r
  JOIN orgs o ON CAST(o.OrgID AS VARCHAR) = TRIM(LIST_ITEM(:OrgIds, ',', r.X));
-- @return Result
SELECT '1' AS Command, 'Details updated' AS Msg;

-- @proc CIPL_Proc_User_QRCode
-- Your_QRCode_Screen: the plain code (the app encrypts it into the picture).
-- @if NOT EXISTS (SELECT 1 FROM users WHERE UserID = CAST(:UserID AS INT) AND RegistryStage = 1)
-- @return Result
SELECT '0' AS Command, 'Your registration has not been approved yet' AS Msg;
-- @if NOT EXISTS (SELECT 1 FROM users WHERE UserID = CAST(:UserID AS INT) AND QRCode IS NOT NULL)
-- @return Result
SELECT '0' AS Command, 'There is no QR code for your role' AS Msg;
-- @return Result
SELECT '1' AS Command, 'Ask the new user to scan this code' AS Msg, u.QRCode, c.HideQRCodeOverlay AS HideOverlay
  FROM users u CROSS JOIN config c WHERE u.UserID = CAST(:UserID AS INT);

-- @proc CIPL_Proc_User_GetList
-- SubordinatesListActivity(V2): the approved users reporting to @EmpID, grouped by the app on OrgCode.
-- @set Users
SELECT u.FullName AS Heading, u.UserType, u.UserID AS EmpID, u.FirstName, COALESCE(u.OrgCodes, 'No Org') AS OrgCode
  FROM user_info u
 WHERE u.ManagerID = CAST(:EmpID AS INT) AND u.RegistryStage = 1
 ORDER BY u.FirstName, u.UserID;

-- ========================================================================== approvals

-- @proc CIPL_Proc_User_Approvals_Received_GetList
-- ApprovalsActivityListFragment: 10 a page, newest first, older than @LastRecID ("-1" = first page).
-- @set Approvals
SELECT a.RecID, u.FirstName, u.LastName, u.UserID AS EmpID, u.UserType, u.EmailID, u.Address, u.IDFront, u.IDBack,
       u.IDTypeName, u.OrgCodes, u.BikeNo, u.IDNo, u.PhoneNo, a.ApprovalStage,
       CASE WHEN a.ApprovalStage = 0 THEN '1' ELSE '0' END AS ActionMode,
       a.ApprovalEmpID, ap.FullName AS ApprovalEmpName
  FROM approvals a JOIN user_info u ON u.UserID = a.EmpID JOIN user_info ap ON ap.UserID = a.ApprovalEmpID
 WHERE a.ApprovalEmpID = CAST(:UserID AS INT) AND a.ApprovalType = CAST(:ApprovalType AS INT)
   AND a.ApprovalStage = CAST(:ApprovalStage AS INT)
   AND a.RecID < COALESCE(NULLIF(CAST(:LastRecID AS INT), -1), 2147483647)
 ORDER BY a.RecID DESC
 LIMIT 10;

-- @proc CIPL_Proc_User_Approvals_Sent_GetList
-- The requests @UserID sent (a new user's own registration); view only.
-- @set Approvals
SELECT a.RecID, u.FirstName, u.LastName, u.UserID AS EmpID, u.UserType, u.EmailID, u.Address, u.IDFront, u.IDBack,
       u.IDTypeName, u.OrgCodes, u.BikeNo, u.IDNo, u.PhoneNo, a.ApprovalStage, '0' AS ActionMode,
       a.ApprovalEmpID, ap.FullName AS ApprovalEmpName
  FROM approvals a JOIN user_info u ON u.UserID = a.EmpID JOIN user_info ap ON ap.UserID = a.ApprovalEmpID
 WHERE a.SentByEmpID = CAST(:UserID AS INT) AND a.ApprovalType = CAST(:ApprovalType AS INT)
   AND a.ApprovalStage = CAST(:ApprovalStage AS INT)
   AND a.RecID < COALESCE(NULLIF(CAST(:LastRecID AS INT), -1), 2147483647)
 ORDER BY a.RecID DESC
 LIMIT 10;

-- @proc CIPL_Proc_User_Approvals_Action_Submit
-- @Action 1 accepts, 2 rejects; the user becomes approved (RegistryStage 1) or rejected (-1).
-- @if NOT EXISTS (SELECT 1 FROM approvals WHERE RecID = CAST(:Recid AS INT) AND ApprovalEmpID = CAST(:UserID AS INT) AND ApprovalStage = 0)
-- @return Result
SELECT '0' AS Command, 'This request is not waiting for you' AS Msg;
-- @if COALESCE(:Action, '') NOT IN ('1', '2')
-- @return Result
SELECT '0' AS Command, 'Unknown action' AS Msg;
UPDATE approvals SET ApprovalStage = CAST(:Action AS INT), ActionAt = LOCALTIMESTAMP WHERE RecID = CAST(:Recid AS INT);
UPDATE users SET RegistryStage = CASE WHEN :Action = '1' THEN 1 ELSE -1 END
 WHERE UserID = (SELECT EmpID FROM approvals WHERE RecID = CAST(:Recid AS INT));
INSERT INTO notifications (NotificationID, ToUserID, Title, Message, CreatedAt)
SELECT (SELECT COALESCE(MAX(NotificationID), 0) + 1 FROM notifications), a.EmpID, 'Registration',
       'Your registration was ' || CASE WHEN :Action = '1' THEN 'accepted' ELSE 'rejected' END || ' by ' || ap.FullName,
       LOCALTIMESTAMP
  FROM approvals a JOIN user_info ap ON ap.UserID = a.ApprovalEmpID WHERE a.RecID = CAST(:Recid AS INT);
-- @set Result
SELECT '1' AS Command,
       u.FullName || '''s request has been ' || CASE WHEN :Action = '1' THEN 'accepted' ELSE 'rejected' END AS Msg
  FROM approvals a JOIN user_info u ON u.UserID = a.EmpID WHERE a.RecID = CAST(:Recid AS INT);
-- @set PushNotification
SELECT NotificationID, ToUserID, Title, Message FROM notifications WHERE NotificationID = (SELECT MAX(NotificationID) FROM notifications);

-- @proc CIPL_Proc_User_GetAttachment
-- AttachmentViewer: the stored bytes of an ID picture.
-- @set Attachment
SELECT Attachment, Extension, Filename FROM attachments WHERE AttachmentID = CAST(:AttachmentID AS INT);

-- ========================================================================== shifts

-- @proc CIPL_Proc_User_DayShift_OpenV2
-- ShiftUpdateHandler: check in; "Shift" goes to saveDataFromResult, "Reminders" are set on the phone.
-- @if NOT EXISTS (SELECT 1 FROM users WHERE UserID = CAST(:UserID AS INT) AND RegistryStage = 1)
-- @return Shift
SELECT '0' AS Command, 'Your registration has not been approved yet' AS Msg;
-- @if EXISTS (SELECT 1 FROM user_info WHERE UserID = CAST(:UserID AS INT) AND ShiftStatus = 1)
-- @return Shift
SELECT '0' AS Command, 'You checked in already at ' || FORMATDATETIME(CheckinTime, 'hh:mm a') AS Msg
  FROM user_info WHERE UserID = CAST(:UserID AS INT);
INSERT INTO shifts (ShiftID, UserID, CheckinTime, CheckinLocation, CheckinLocationName)
SELECT COALESCE(MAX(ShiftID), 0) + 1, CAST(:UserID AS INT), LOCALTIMESTAMP, :CheckinLocation, :CheckinLocationName FROM shifts;
-- @set Shift
SELECT '1' AS Command, 'Checked in at ' || FORMATDATETIME(u.CheckinTime, 'hh:mm a') AS Msg,
       u.UserID, u.PhoneNo, u.FirstName, u.LastName, u.UserType, u.ShiftStatus, u.CheckinTime, u.CheckoutTime,
       c.ClientName, c.ChallanLocationRange, c.LiveLocationStatus, c.OrgDB
  FROM user_info u CROSS JOIN config c WHERE u.UserID = CAST(:UserID AS INT);
-- @set Reminders
SELECT ActivityID, ReminderTime, '1' AS Enabled, Repeat, IgnoreShiftStatus, Name, Description, Category, ActionClass,
       FreqMins, FreqHours, FreqDays, FreqMonths
  FROM shift_reminders
 WHERE UserType IS NULL OR UserType = (SELECT UserType FROM users WHERE UserID = CAST(:UserID AS INT))
 ORDER BY ActivityID;
-- @set UpdateStatus
SELECT CAST(:UserID AS INT) AS UserID, '1' AS ShiftStatus;

-- @proc CIPL_Proc_User_DayShift_ClosureV2
-- Check out. Reminders: those that ring with the shift closed stay (Enabled 1), the rest go (Enabled -1).
-- @if NOT EXISTS (SELECT 1 FROM user_info WHERE UserID = CAST(:UserID AS INT) AND ShiftStatus = 1)
-- @return Shift
SELECT '0' AS Command, 'You have not checked in' AS Msg;
UPDATE shifts SET CheckoutTime = LOCALTIMESTAMP, CheckoutLocation = :CheckoutLocation, CheckoutLocationName = :CheckoutLocationName
 WHERE UserID = CAST(:UserID AS INT) AND CheckoutTime IS NULL;
-- @set Shift
SELECT '1' AS Command, 'Checked out at ' || FORMATDATETIME(u.CheckoutTime, 'hh:mm a') AS Msg,
       u.UserID, u.PhoneNo, u.FirstName, u.LastName, u.UserType, u.ShiftStatus, u.CheckinTime, u.CheckoutTime,
       c.ClientName, c.ChallanLocationRange, c.LiveLocationStatus, c.OrgDB
  FROM user_info u CROSS JOIN config c WHERE u.UserID = CAST(:UserID AS INT);
-- @set Reminders
SELECT ActivityID, ReminderTime, CASE WHEN IgnoreShiftStatus = 1 THEN '1' ELSE '-1' END AS Enabled, Repeat,
       IgnoreShiftStatus, Name, Description, Category, ActionClass, FreqMins, FreqHours, FreqDays, FreqMonths
  FROM shift_reminders
 WHERE UserType IS NULL OR UserType = (SELECT UserType FROM users WHERE UserID = CAST(:UserID AS INT))
 ORDER BY ActivityID;
-- @set UpdateStatus
SELECT CAST(:UserID AS INT) AS UserID, '0' AS ShiftStatus;

-- ========================================================================== challans

-- @proc CIPL_Proc_User_Challans_GetList
-- ChallansListActivity: @Mode 0 = open (Not Started, Started), 1 = closed.
-- @set Challans
SELECT Status, ChallanNo, EmpName, StartTime, EndTime, ChallanID
  FROM challan_list
 WHERE AllocatedToEmpID = CAST(:EmpID AS INT) AND CASE WHEN Status IN (0, 1) THEN '0' ELSE '1' END = COALESCE(:Mode, '0')
 ORDER BY LogTime DESC, ChallanID DESC;

-- @proc CIPL_Proc_User_FindChallan
-- A scanned code: "HandoverCode^@^lat,lng^@^place" from another user's handover screen (the challan
-- passes to @UserID), or a challan number (an unallocated challan becomes @UserID's).
-- @if-block LOCATE('^@^', COALESCE(:QRCode, '')) > 0
-- @if NOT EXISTS (SELECT 1 FROM challans WHERE HandoverCode = LIST_ITEM(:QRCode, '^@^', 1) AND Status = 1)
-- @return Result
SELECT '0' AS Command, 'This handover QR code is no longer valid' AS Msg;
-- @if EXISTS (SELECT 1 FROM challans WHERE HandoverCode = LIST_ITEM(:QRCode, '^@^', 1) AND Status = 1 AND AllocatedToEmpID = CAST(:UserID AS INT))
-- @return Result
SELECT '0' AS Command, 'You cannot hand over a challan to yourself' AS Msg;
INSERT INTO challans (ChallanID, ChallanNo, TicketID, LogTime, DueDate, Status, AllocatedToEmpID, OrgID, LocationName, Location,
                      ContactPerson, ContactNumber, EngineerName, EngineerNumber, StartTime, StartLocation, StartLocationName,
                      HandoverCode, ParentChallanID)
SELECT (SELECT MAX(ChallanID) + 1 FROM challans), c.ChallanNo, c.TicketID, c.LogTime, c.DueDate, 1, CAST(:UserID AS INT), c.OrgID,
       c.LocationName, c.Location, c.ContactPerson, c.ContactNumber, c.EngineerName, c.EngineerNumber, LOCALTIMESTAMP,
       LIST_ITEM(:QRCode, '^@^', 2), LIST_ITEM(:QRCode, '^@^', 3),
       'HO-' || UPPER(SUBSTRING(REPLACE(CAST(RANDOM_UUID() AS VARCHAR), '-', ''), 1, 12)), c.ChallanID
  FROM challans c WHERE c.HandoverCode = LIST_ITEM(:QRCode, '^@^', 1) AND c.Status = 1;
UPDATE challans SET Status = 3, HandedOverToEmpID = CAST(:UserID AS INT), EndTime = LOCALTIMESTAMP,
       EndLocation = LIST_ITEM(:QRCode, '^@^', 2), EndLocationName = LIST_ITEM(:QRCode, '^@^', 3), HandoverCode = NULL
 WHERE ChallanID = (SELECT ParentChallanID FROM challans WHERE ChallanID = (SELECT MAX(ChallanID) FROM challans));
INSERT INTO notifications (NotificationID, ToUserID, Title, Message, CreatedAt)
SELECT (SELECT COALESCE(MAX(NotificationID), 0) + 1 FROM notifications), p.AllocatedToEmpID, 'Challan handed over',
       'Challan ' || c.ChallanNo || ' was handed over to ' || u.FullName, LOCALTIMESTAMP
  FROM challans c JOIN challans p ON p.ChallanID = c.ParentChallanID JOIN user_info u ON u.UserID = c.AllocatedToEmpID
 WHERE c.ChallanID = (SELECT MAX(ChallanID) FROM challans);
-- @set Result
SELECT '1' AS Command, 'Challan ' || ChallanNo || ' has been handed over to you' AS Msg, ChallanID
  FROM challans WHERE ChallanID = (SELECT MAX(ChallanID) FROM challans);
-- @return PushNotification
SELECT NotificationID, ToUserID, Title, Message FROM notifications WHERE NotificationID = (SELECT MAX(NotificationID) FROM notifications);
-- @end-block
-- @if NOT EXISTS (SELECT 1 FROM challans WHERE ChallanNo = :QRCode)
-- @return Result
SELECT '0' AS Command, 'No challan found for this QR code' AS Msg;
-- @if EXISTS (SELECT 1 FROM challans WHERE ChallanID = (SELECT MAX(ChallanID) FROM challans WHERE ChallanNo = :QRCode) AND AllocatedToEmpID <> CAST(:UserID AS INT))
-- @return Result
SELECT '0' AS Command, 'Challan ' || c.ChallanNo || ' is allocated to ' || u.FullName AS Msg
  FROM challans c JOIN user_info u ON u.UserID = c.AllocatedToEmpID
 WHERE c.ChallanID = (SELECT MAX(ChallanID) FROM challans WHERE ChallanNo = :QRCode);
UPDATE challans SET AllocatedToEmpID = CAST(:UserID AS INT)
 WHERE ChallanID = (SELECT MAX(ChallanID) FROM challans WHERE ChallanNo = :QRCode) AND AllocatedToEmpID IS NULL;
-- @return Result
SELECT '1' AS Command, 'Challan found' AS Msg, MAX(ChallanID) AS ChallanID FROM challans WHERE ChallanNo = :QRCode;

-- @proc CIPL_Proc_Challan_GetDataV2
-- ChallanViewMain. HandoverQRCode only for the holder of a Started challan (the app hides the button on -1/null).
-- @set ChallanDetails
SELECT c.ChallanID, c.ChallanNo, c.TicketID, c.LogTime, c.Status,
       CASE WHEN c.Status = 1 AND c.AllocatedToEmpID = CAST(:UserID AS INT) THEN c.HandoverCode END AS HandoverQRCode,
       COALESCE(a.FullName, 'Not allocated') AS AllocatedToEmpName, c.AllocatedToEmpID, c.LocationName, c.Location,
       c.ContactPerson, c.ContactNumber, c.EngineerName, c.EngineerNumber, c.StartTime, c.StartLocationName, c.StartLocation,
       c.EndTime, c.EndLocationName, c.EndLocation, h.FullName AS handedOverToEmpName, c.HandedOverToEmpID AS handedOverToEmpID,
       c.DeliveredTo, c.DeliveredToContactNumber, c.DeliveryRemarks, c.DueDate
  FROM challans c LEFT JOIN user_info a ON a.UserID = c.AllocatedToEmpID LEFT JOIN user_info h ON h.UserID = c.HandedOverToEmpID
 WHERE c.ChallanID = CAST(:ChallanID AS INT);
-- @set Reasons
SELECT Reason, AllowRemarks FROM delivery_reasons ORDER BY ReasonID;

-- @proc CIPL_Proc_StartChallan_Submit
-- @if NOT EXISTS (SELECT 1 FROM challans WHERE ChallanID = CAST(:ChallanID AS INT) AND AllocatedToEmpID = CAST(:UserID AS INT) AND Status = 0)
-- @return Result
SELECT '0' AS Command, 'This challan cannot be started' AS Msg;
UPDATE challans SET Status = 1, StartTime = LOCALTIMESTAMP, StartLocation = :Location, StartLocationName = :LocationName
 WHERE ChallanID = CAST(:ChallanID AS INT);
-- @set Result
SELECT '1' AS Command, 'Challan ' || ChallanNo || ' started' AS Msg FROM challans WHERE ChallanID = CAST(:ChallanID AS INT);
-- @set UpdateStatus
SELECT CAST(:ChallanID AS INT) AS ChallanID, '1' AS Status;

-- @proc CIPL_Proc_EndChallan_Submit
-- @DeliveryStatus 1 = delivered (after the OTP of challanotp.php: the receiver comes from it), -1 = not delivered.
-- @if NOT EXISTS (SELECT 1 FROM challans WHERE ChallanID = CAST(:ChallanID AS INT) AND AllocatedToEmpID = CAST(:UserID AS INT) AND Status = 1)
-- @return Result
SELECT '0' AS Command, 'This challan cannot be ended' AS Msg;
-- @if COALESCE(:DeliveryStatus, '') NOT IN ('1', '-1')
-- @return Result
SELECT '0' AS Command, 'Unknown delivery status' AS Msg;
-- @if :DeliveryStatus = '1' AND NOT EXISTS (SELECT 1 FROM challan_otps WHERE ChallanID = CAST(:ChallanID AS INT))
-- @return Result
SELECT '0' AS Command, 'Please verify the receiver''s OTP first' AS Msg;
UPDATE challans c
   SET Status = CASE WHEN :DeliveryStatus = '1' THEN 2 ELSE -1 END, EndTime = LOCALTIMESTAMP, EndLocation = :Location,
       EndLocationName = :LocationName, DeliveryRemarks = NULLIF(:Remarks, ''),
       DeliveredTo = CASE WHEN :DeliveryStatus = '1' THEN (SELECT o.DeliveredTo FROM challan_otps o WHERE o.ChallanID = c.ChallanID ORDER BY o.OtpID DESC LIMIT 1) END,
       DeliveredToContactNumber = CASE WHEN :DeliveryStatus = '1' THEN (SELECT o.PhoneNo FROM challan_otps o WHERE o.ChallanID = c.ChallanID ORDER BY o.OtpID DESC LIMIT 1) END
 WHERE c.ChallanID = CAST(:ChallanID AS INT);
INSERT INTO notifications (NotificationID, ToUserID, Title, Message, CreatedAt)
SELECT (SELECT COALESCE(MAX(NotificationID), 0) + 1 FROM notifications), u.ManagerID, 'Challan ' || s.StatusName,
       'Challan ' || c.ChallanNo || ' ' || LOWER(s.StatusName) || ' by ' || u.FullName, LOCALTIMESTAMP
  FROM challans c JOIN challan_status s ON s.Status = c.Status JOIN user_info u ON u.UserID = c.AllocatedToEmpID
 WHERE c.ChallanID = CAST(:ChallanID AS INT);
-- @set Result
SELECT '1' AS Command, 'Challan ' || c.ChallanNo || ' marked ' || s.StatusName AS Msg
  FROM challans c JOIN challan_status s ON s.Status = c.Status WHERE c.ChallanID = CAST(:ChallanID AS INT);
-- @set PushNotification
SELECT NotificationID, ToUserID, Title, Message FROM notifications WHERE NotificationID = (SELECT MAX(NotificationID) FROM notifications);
-- @set UpdateStatus
SELECT CAST(:ChallanID AS INT) AS ChallanID, Status FROM challans WHERE ChallanID = CAST(:ChallanID AS INT);

-- ========================================================================== reports

-- @proc CIPL_Proc_User_Report_Rights_GetValue
-- ReportListFragment: the tiles (Visible 1) of the user's role.
-- @set Reports
SELECT rr.Visible, r.ReportName, r.Description, r.SourceQuery
  FROM users u JOIN report_rights rr ON rr.UserType = u.UserType JOIN reports r ON r.ReportID = rr.ReportID
 WHERE u.UserID = CAST(:UserID AS INT)
 ORDER BY r.SortOrder;

-- @proc CIPL_Proc_Reports_ChallanSearch
-- ChallansFinderActivity: the challans of the user and everyone below them, same columns as the challan list.
-- @set Challans
SELECT Status, ChallanNo, EmpName, StartTime, EndTime, ChallanID
  FROM challan_list
 WHERE AllocatedToEmpID IN (SELECT EmpID FROM user_tree WHERE RootID = CAST(:UserID AS INT))
   AND UPPER(ChallanNo || '|' || COALESCE(TicketID, '') || '|' || COALESCE(LocationName, '') || '|'
             || COALESCE(ContactPerson, '') || '|' || EmpName) LIKE '%' || UPPER(COALESCE(:SearchTxt, '')) || '%'
 ORDER BY LogTime DESC, ChallanID DESC
 LIMIT 100;

-- Dynamic reports (Activity_DynamicTableReportV3). With @OnlyFilterData='1': "MetaData" (FileName) and
-- "Filters" (FilterType 1000 date range "from,to", 1001 date, 1002 one of Values, 1003 some of Values,
-- 1004 month (a date in it), 1005 due: -1 any, -2 overdue, N = due within N days). Otherwise the rows.
-- @Filters: "-1", or the values in the order of the Filters set, joined by "$#12$$" ("-1"/empty = default).

-- @proc CIPL_Proc_Report_Challans
-- @if :OnlyFilterData = '1'
-- @set MetaData
SELECT 'Challan_Report_' || FORMATDATETIME(LOCALTIMESTAMP, 'yyyyMMdd_HHmm') AS FileName;
-- @if :OnlyFilterData = '1'
-- @return Filters
SELECT 'Date Range' AS FilterName, '1000' AS FilterType, Last30Days AS DefVal, '' AS "Values" FROM report_defaults
UNION ALL
SELECT 'Status', '1003', '-1', (SELECT LISTAGG(StatusName, ',') WITHIN GROUP (ORDER BY CASE WHEN Status < 0 THEN 9 ELSE Status END) FROM challan_status)
UNION ALL
SELECT 'Org Code', '1002', 'All', 'All,' || (SELECT LISTAGG(OrgCode, ',') WITHIN GROUP (ORDER BY OrgCode) FROM orgs);
-- @set Challan Report
SELECT c.ChallanNo AS "Challan No", c.TicketID AS "Ticket ID", s.StatusName AS "Status", a.FullName AS "Allocated To",
       o.OrgCode AS "Org Code", c.LocationName AS "Location", c.LogTime AS "Created On", c.StartTime AS "Started On",
       c.EndTime AS "Closed On", c.DeliveredTo AS "Delivered To", c.DeliveryRemarks AS "Remarks"
  FROM challans c JOIN challan_status s ON s.Status = c.Status JOIN user_info a ON a.UserID = c.AllocatedToEmpID
  LEFT JOIN orgs o ON o.OrgID = c.OrgID CROSS JOIN report_defaults d
 WHERE c.AllocatedToEmpID IN (SELECT EmpID FROM user_tree WHERE RootID = CAST(:UserID AS INT))
   AND CAST(c.LogTime AS DATE) BETWEEN CAST(CAST(LIST_ITEM(COALESCE(FILTER_VALUE(:Filters, 1), d.Last30Days), ',', 1) AS TIMESTAMP) AS DATE)
                                   AND CAST(CAST(LIST_ITEM(COALESCE(FILTER_VALUE(:Filters, 1), d.Last30Days), ',', 2) AS TIMESTAMP) AS DATE)
   AND (FILTER_VALUE(:Filters, 2) IS NULL OR LOCATE(',' || s.StatusName || ',', ',' || FILTER_VALUE(:Filters, 2) || ',') > 0)
   AND (COALESCE(FILTER_VALUE(:Filters, 3), 'All') = 'All' OR o.OrgCode = FILTER_VALUE(:Filters, 3))
 ORDER BY c.LogTime DESC, c.ChallanID DESC;

-- @proc CIPL_Proc_Report_Attendance
-- @if :OnlyFilterData = '1'
-- @set MetaData
SELECT 'Attendance_Report_' || FORMATDATETIME(LOCALTIMESTAMP, 'yyyyMMdd_HHmm') AS FileName;
-- @if :OnlyFilterData = '1'
-- @return Filters
SELECT 'Month' AS FilterName, '1004' AS FilterType, ThisMonth AS DefVal, '' AS "Values" FROM report_defaults;
-- @set Attendance Report
SELECT u.FullName AS "Employee", t.TypeName AS "Role", FORMATDATETIME(s.CheckinTime, 'yyyy-MM-dd') AS "Date",
       s.CheckinTime AS "Check In", s.CheckinLocationName AS "Check In Place", s.CheckoutTime AS "Check Out",
       s.CheckoutLocationName AS "Check Out Place",
       DATEDIFF(MINUTE, s.CheckinTime, COALESCE(s.CheckoutTime, LOCALTIMESTAMP)) AS "Minutes"
  FROM shifts s JOIN user_info u ON u.UserID = s.UserID JOIN user_types t ON t.UserType = u.UserType CROSS JOIN report_defaults d
 WHERE s.UserID IN (SELECT EmpID FROM user_tree WHERE RootID = CAST(:UserID AS INT))
   AND s.CheckinTime >= DATE_TRUNC(MONTH, CAST(COALESCE(FILTER_VALUE(:Filters, 1), d.ThisMonth) AS TIMESTAMP))
   AND s.CheckinTime < DATEADD(MONTH, 1, DATE_TRUNC(MONTH, CAST(COALESCE(FILTER_VALUE(:Filters, 1), d.ThisMonth) AS TIMESTAMP)))
 ORDER BY s.CheckinTime DESC, u.FullName;

-- @proc CIPL_Proc_Report_PendingChallans
-- The report that uses every filter type; @Filters item n is the filter of type 999 + n.
-- @if :OnlyFilterData = '1'
-- @set MetaData
SELECT 'Pending_Challans_' || FORMATDATETIME(LOCALTIMESTAMP, 'yyyyMMdd_HHmm') AS FileName;
-- @if :OnlyFilterData = '1'
-- @return Filters
SELECT 'Created' AS FilterName, '1000' AS FilterType, Last30Days AS DefVal, '' AS "Values" FROM report_defaults
UNION ALL
SELECT 'As On', '1001', Today, '' FROM report_defaults
UNION ALL
SELECT 'Org Code', '1002', 'All', 'All,' || (SELECT LISTAGG(OrgCode, ',') WITHIN GROUP (ORDER BY OrgCode) FROM orgs)
UNION ALL
SELECT 'Status', '1003', '-1', (SELECT LISTAGG(StatusName, ',') WITHIN GROUP (ORDER BY Status) FROM challan_status WHERE Status IN (0, 1))
UNION ALL
SELECT 'Due By Month', '1004', ThisMonth, '' FROM report_defaults
UNION ALL
SELECT 'Due', '1005', '-1', '';
-- @set Pending Challans
SELECT c.ChallanNo AS "Challan No", c.TicketID AS "Ticket ID", s.StatusName AS "Status", a.FullName AS "Allocated To",
       o.OrgCode AS "Org Code", c.LocationName AS "Location", c.LogTime AS "Created On", c.DueDate AS "Due On",
       DATEDIFF(DAY, CAST(CAST(COALESCE(FILTER_VALUE(:Filters, 2), d.Today) AS TIMESTAMP) AS DATE), CAST(c.DueDate AS DATE)) AS "Days Left"
  FROM challans c JOIN challan_status s ON s.Status = c.Status JOIN user_info a ON a.UserID = c.AllocatedToEmpID
  LEFT JOIN orgs o ON o.OrgID = c.OrgID CROSS JOIN report_defaults d
 WHERE c.AllocatedToEmpID IN (SELECT EmpID FROM user_tree WHERE RootID = CAST(:UserID AS INT))
   AND c.Status IN (0, 1)
   AND CAST(c.LogTime AS DATE) BETWEEN CAST(CAST(LIST_ITEM(COALESCE(FILTER_VALUE(:Filters, 1), d.Last30Days), ',', 1) AS TIMESTAMP) AS DATE)
                                   AND CAST(CAST(LIST_ITEM(COALESCE(FILTER_VALUE(:Filters, 1), d.Last30Days), ',', 2) AS TIMESTAMP) AS DATE)
   AND CAST(c.LogTime AS DATE) <= CAST(CAST(COALESCE(FILTER_VALUE(:Filters, 2), d.Today) AS TIMESTAMP) AS DATE)
   AND (COALESCE(FILTER_VALUE(:Filters, 3), 'All') = 'All' OR o.OrgCode = FILTER_VALUE(:Filters, 3))
   AND (FILTER_VALUE(:Filters, 4) IS NULL OR LOCATE(',' || s.StatusName || ',', ',' || FILTER_VALUE(:Filters, 4) || ',') > 0)
   AND CAST(c.DueDate AS DATE) < DATEADD(MONTH, 1, DATE_TRUNC(MONTH, CAST(COALESCE(FILTER_VALUE(:Filters, 5), d.ThisMonth) AS TIMESTAMP)))
   AND CASE WHEN FILTER_VALUE(:Filters, 6) IS NULL THEN TRUE
            WHEN FILTER_VALUE(:Filters, 6) = '-2'
                 THEN CAST(c.DueDate AS DATE) < CAST(CAST(COALESCE(FILTER_VALUE(:Filters, 2), d.Today) AS TIMESTAMP) AS DATE)
            ELSE CAST(c.DueDate AS DATE) BETWEEN CAST(CAST(COALESCE(FILTER_VALUE(:Filters, 2), d.Today) AS TIMESTAMP) AS DATE)
                 AND DATEADD(DAY, CAST(FILTER_VALUE(:Filters, 6) AS INT), CAST(CAST(COALESCE(FILTER_VALUE(:Filters, 2), d.Today) AS TIMESTAMP) AS DATE)) END
 ORDER BY c.DueDate, c.ChallanNo;

-- ========================================================================== other

-- @proc CIPL_Proc_User_ErrorLogs_Submit
-- ApiService.LogError: a failed call, as the phone saw it.
INSERT INTO error_logs (LogID, UserID, DeviceID, SqlErrorCode, Query, ErrorMsg, ErrorCode, LoggedAt)
SELECT COALESCE(MAX(LogID), 0) + 1, :UserID, :DeviceID, :SqlErrorCode, :Query, :ErrorMsg, :Errorcode, LOCALTIMESTAMP FROM error_logs;
-- @set Result
SELECT '1' AS Command, 'Logged' AS Msg;

-- The plain HTTP endpoints: the query string's fields are the parameters.

-- @proc Web_ChallanOTP
-- challanotp.php?deviceid&phoneno&deliveredto&challanid&challanno&ticketid: a 4-digit OTP for the receiver.
-- ChallanActionDialog compares what the receiver types with OTP itself (the OtpView takes 4 digits).
-- @if NOT EXISTS (SELECT 1 FROM challans WHERE CAST(ChallanID AS VARCHAR) = :challanid AND Status = 1)
-- @return OTPRequest
SELECT '0' AS Command, 'This challan is not out for delivery' AS Msg, 'This challan is not out for delivery' AS Message, NULL AS OTP;
-- @if NOT REGEXP_LIKE(COALESCE(:phoneno, ''), '^[0-9]{10}$')
-- @return OTPRequest
SELECT '0' AS Command, 'Enter a valid 10 digit phone number' AS Msg, 'Enter a valid 10 digit phone number' AS Message, NULL AS OTP;
INSERT INTO challan_otps (OtpID, ChallanID, ChallanNo, TicketID, PhoneNo, DeliveredTo, DeviceID, OTP, CreatedAt)
SELECT COALESCE(MAX(OtpID), 0) + 1, CAST(:challanid AS INT), :challanno, :ticketid, :phoneno, :deliveredto, :deviceid,
       CAST(CAST(1000 + FLOOR(RAND() * 9000) AS INT) AS VARCHAR), LOCALTIMESTAMP
  FROM challan_otps;
-- @return OTPRequest
SELECT '1' AS Command, 'OTP sent to +91 ' || PhoneNo AS Msg, 'OTP sent to +91 ' || PhoneNo AS Message, OTP
  FROM challan_otps WHERE OtpID = (SELECT MAX(OtpID) FROM challan_otps);

-- @proc Web_Status
-- status.php: nothing to answer (the call itself is recorded in server_calls).

-- @proc Web_PushNotify
-- pushnotifyv3.php?dbname: sends (marks sent) the waiting notifications.
UPDATE notifications SET SentAt = LOCALTIMESTAMP WHERE SentAt IS NULL;
