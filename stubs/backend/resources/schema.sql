-- Stand-in for the app's backend server, written from the app's calls: the tables and the seed rows.
-- com.valtavel.backend.BackendServer loads this into a fresh in-memory H2 database on each start
-- (identifiers keep their case and match without it). The procedures are in procedures.sql.
--
-- Codes used throughout (as the app reads them):
--   UserType       1 National PIC, 2 Store PIC, 3 Vendor, 4 Delivery Supervisor, 5 Biker
--   RegistryStage  0 waiting for approval, 1 approved, -1 rejected, -2 removed by the manager
--   Challan Status 0 Not Started, 1 Started, 2 Delivered, 3 Handed-Over, -1 Un-Delivered
--   ApprovalStage  0 pending, 1 accepted, 2 rejected (ApprovalType 1 = a new user)
-- New ids are MAX(id)+1: the server runs one call at a time.

-- Small list helpers written in Java (see Procedures.java).
CREATE ALIAS LIST_ITEM FOR 'com.valtavel.backend.Procedures.listItem';
CREATE ALIAS LIST_COUNT FOR 'com.valtavel.backend.Procedures.listCount';
CREATE ALIAS FILTER_VALUE FOR 'com.valtavel.backend.Procedures.filterValue';

-- One row: what saveDataFromResult stores besides the user's own columns.
CREATE TABLE config (
    ClientName           VARCHAR(100) NOT NULL,
    OrgDB                VARCHAR(100) NOT NULL,
    ChallanLocationRange INT NOT NULL,           -- metres from the delivery location to mark "Delivered"
    LiveLocationStatus   INT NOT NULL,           -- 1 = live tracking on
    HideQRCodeOverlay    INT NOT NULL            -- 1 = no logo over the manager's QR code
);
INSERT INTO config VALUES ('CIPL', 'CIPLTracker_OrgDB_Main', 500, 1, 0);

-- CanRegister: the user type a manager of this type signs up with their QR code.
CREATE TABLE user_types (
    UserType    INT PRIMARY KEY,
    TypeName    VARCHAR(50) NOT NULL,
    CanRegister INT
);
INSERT INTO user_types VALUES
    (1, 'National PIC', 2),
    (2, 'Store PIC', 3),
    (3, 'Vendor', 4),
    (4, 'Delivery Supervisor', 5),
    (5, 'Biker', NULL);

CREATE TABLE orgs (
    OrgID   INT PRIMARY KEY,
    OrgCode VARCHAR(20) NOT NULL,
    OrgName VARCHAR(100) NOT NULL
);
INSERT INTO orgs VALUES
    (1, 'MUM01', 'Mumbai Central'),
    (2, 'PUN01', 'Pune East'),
    (3, 'BLR01', 'Bengaluru North');

-- Front/Back: 1 when the form asks for a picture of that side.
CREATE TABLE id_types (
    IDType INT PRIMARY KEY,
    IDName VARCHAR(50) NOT NULL,
    Front  INT NOT NULL,
    Back   INT NOT NULL
);
INSERT INTO id_types VALUES
    (1, 'Aadhaar Card', 1, 1),
    (2, 'PAN Card', 1, 0),
    (3, 'Driving Licence', 1, 1),
    (4, 'Voter ID', 1, 1);

CREATE TABLE attachments (
    AttachmentID INT PRIMARY KEY,
    Type         VARCHAR(10),
    Attachment   BLOB,
    Extension    VARCHAR(20),
    Filename     VARCHAR(200),
    UserID       INT,
    CreatedAt    TIMESTAMP NOT NULL
);
INSERT INTO attachments VALUES
    (1, '1', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000003B49444154785E63D0AB35220931600AE147D4D0F01F1510D080A61A02A8A7015D210CE0D4804B0F553560EA4193C5A2013F42684033180D0C2B0D00A6DAA910A1EC1D270000000049454E44AE426082', 'png', 'licence_front.png', 5, DATEADD(DAY, -60, LOCALTIMESTAMP)),
    (2, '1', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000003B49444154785E63104D3D401262C014C28FA8A1E13F2A20A0014D3504504F03BA4218C0A901971EAA6AC0D483268B45037E84D08066301A18561A00AD2EE330E369F01C0000000049454E44AE426082', 'png', 'licence_back.png', 5, DATEADD(DAY, -60, LOCALTIMESTAMP));

-- ManagerID: whose QR code the user registered with; QRCode: the plain code (the app encrypts it
-- into the picture). Photo: image bytes, PhotoVersion goes up with each new photo (0 = none).
CREATE TABLE users (
    UserID        INT PRIMARY KEY,
    FirstName     VARCHAR(100) NOT NULL,
    LastName      VARCHAR(100),
    UserType      INT NOT NULL REFERENCES user_types (UserType),
    PhoneNo       VARCHAR(20) NOT NULL,
    EmailID       VARCHAR(200),
    Address       VARCHAR(500),
    BikeNo        VARCHAR(50),
    IDType        INT REFERENCES id_types (IDType),
    IDNo          VARCHAR(50),
    IDFront       INT,
    IDBack        INT,
    ManagerID     INT,
    QRCode        VARCHAR(100) UNIQUE,
    RegistryStage INT DEFAULT 0 NOT NULL,
    DeviceID      VARCHAR(100),
    Photo         BLOB,
    PhotoVersion  INT DEFAULT 0 NOT NULL,
    CreatedAt     TIMESTAMP NOT NULL
);
INSERT INTO users (UserID, FirstName, LastName, UserType, PhoneNo, EmailID, Address, BikeNo, IDType, IDNo, IDFront, IDBack, ManagerID, QRCode, RegistryStage, DeviceID, CreatedAt) VALUES
    (1, 'Nalini', 'Rao', 1, '9000000001', 'nalini.rao@example.com', '12 Marine Drive, Mumbai', NULL, NULL, NULL, NULL, NULL, NULL, 'CIPL-NPIC-0001', 1, NULL, DATEADD(DAY, -400, LOCALTIMESTAMP)),
    (2, 'Suresh', 'Patil', 2, '9000000002', 'suresh.patil@example.com', NULL, NULL, NULL, NULL, NULL, NULL, 1, 'CIPL-SPIC-0002', 1, NULL, DATEADD(DAY, -300, LOCALTIMESTAMP)),
    (3, 'Vikram', 'Mehta', 3, '9000000003', 'vikram.mehta@example.com', '4 Station Road, Pune', NULL, 2, 'ABCDE1234F', NULL, NULL, 2, 'CIPL-VEND-0003', 1, NULL, DATEADD(DAY, -200, LOCALTIMESTAMP)),
    (4, 'Deepa', 'Nair', 4, '9000000004', 'deepa.nair@example.com', '7 Linking Road, Mumbai', 'MH01AB1234', 1, '1234 5678 9012', NULL, NULL, 3, 'CIPL-DS-0004', 1, NULL, DATEADD(DAY, -120, LOCALTIMESTAMP)),
    (5, 'Bala', 'Kumar', 5, '9000000005', 'bala.kumar@example.com', '22 Dharavi Main Road, Mumbai', 'MH02CD5678', 3, 'MH0220190001234', 1, 2, 4, NULL, 1, NULL, DATEADD(DAY, -60, LOCALTIMESTAMP)),
    (6, 'Arjun', 'Singh', 5, '9000000006', NULL, '3 Hill Road, Mumbai', 'MH03EF9012', 4, 'XYZ1234567', NULL, NULL, 4, NULL, 1, NULL, DATEADD(DAY, -50, LOCALTIMESTAMP)),
    (7, 'Kiran', 'Joshi', 5, '9000000007', NULL, 'Andheri East, Mumbai', 'MH04GH0007', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -30, LOCALTIMESTAMP)),
    (8, 'Manoj', 'Yadav', 5, '9000000008', NULL, 'Kurla West, Mumbai', 'MH04GH0008', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -29, LOCALTIMESTAMP)),
    (9, 'Ravi', 'Shetty', 5, '9000000009', NULL, 'Dadar, Mumbai', 'MH04GH0009', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -28, LOCALTIMESTAMP)),
    (10, 'Sunil', 'Gupta', 5, '9000000010', NULL, 'Bandra, Mumbai', 'MH04GH0010', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -27, LOCALTIMESTAMP)),
    (11, 'Imran', 'Shaikh', 5, '9000000011', NULL, 'Byculla, Mumbai', 'MH04GH0011', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -26, LOCALTIMESTAMP)),
    (12, 'Prakash', 'More', 5, '9000000012', NULL, 'Thane West', 'MH04GH0012', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -25, LOCALTIMESTAMP)),
    (13, 'Ganesh', 'Pawar', 5, '9000000013', NULL, 'Mulund, Mumbai', 'MH04GH0013', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -24, LOCALTIMESTAMP)),
    (14, 'Rahul', 'Verma', 5, '9000000014', NULL, 'Ghatkopar, Mumbai', 'MH04GH0014', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -23, LOCALTIMESTAMP)),
    (15, 'Anil', 'Desai', 5, '9000000015', NULL, 'Borivali, Mumbai', 'MH04GH0015', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -22, LOCALTIMESTAMP)),
    (16, 'Vijay', 'Kale', 5, '9000000016', NULL, 'Malad, Mumbai', 'MH04GH0016', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -21, LOCALTIMESTAMP)),
    (17, 'Sanjay', 'Jadhav', 5, '9000000017', NULL, 'Goregaon, Mumbai', 'MH04GH0017', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -20, LOCALTIMESTAMP)),
    (18, 'Nitin', 'Sawant', 5, '9000000018', NULL, 'Chembur, Mumbai', 'MH04GH0018', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -19, LOCALTIMESTAMP)),
    (19, 'Amit', 'Chavan', 5, '9000000019', NULL, 'Vashi, Navi Mumbai', 'MH04GH0019', NULL, NULL, NULL, NULL, 4, NULL, 0, NULL, DATEADD(HOUR, -18, LOCALTIMESTAMP)),
    (20, 'Tarun', 'Bose', 5, '9000000020', NULL, 'Sion, Mumbai', 'MH04GH0020', NULL, NULL, NULL, NULL, 4, NULL, -1, NULL, DATEADD(DAY, -10, LOCALTIMESTAMP));
-- Two users have a photo (a 16x16 PNG), so the photo fetcher has something to fetch.
UPDATE users SET PhotoVersion = 1, Photo = (SELECT Attachment FROM attachments WHERE AttachmentID = 1) WHERE UserID = 4;
UPDATE users SET PhotoVersion = 1, Photo = (SELECT Attachment FROM attachments WHERE AttachmentID = 2) WHERE UserID = 5;

CREATE TABLE user_orgs (
    UserID INT NOT NULL,
    OrgID  INT NOT NULL,
    PRIMARY KEY (UserID, OrgID)
);
INSERT INTO user_orgs VALUES (1, 1), (1, 2), (1, 3), (2, 1), (2, 2), (3, 1), (3, 2), (4, 1), (5, 1), (6, 1), (20, 1);
INSERT INTO user_orgs SELECT UserID, 1 FROM users WHERE UserID BETWEEN 7 AND 19;

-- ApprovalEmpID: who decides; SentByEmpID: who asked (a new user asks for themself).
CREATE TABLE approvals (
    RecID         INT PRIMARY KEY,
    ApprovalType  INT NOT NULL,
    EmpID         INT NOT NULL,
    SentByEmpID   INT NOT NULL,
    ApprovalEmpID INT NOT NULL,
    ApprovalStage INT DEFAULT 0 NOT NULL,
    CreatedAt     TIMESTAMP NOT NULL,
    ActionAt      TIMESTAMP
);
INSERT INTO approvals VALUES
    (1, 1, 2, 2, 1, 1, DATEADD(DAY, -300, LOCALTIMESTAMP), DATEADD(DAY, -300, LOCALTIMESTAMP)),
    (2, 1, 3, 3, 2, 1, DATEADD(DAY, -200, LOCALTIMESTAMP), DATEADD(DAY, -200, LOCALTIMESTAMP)),
    (3, 1, 4, 4, 3, 1, DATEADD(DAY, -120, LOCALTIMESTAMP), DATEADD(DAY, -119, LOCALTIMESTAMP)),
    (4, 1, 5, 5, 4, 1, DATEADD(DAY, -60, LOCALTIMESTAMP), DATEADD(DAY, -60, LOCALTIMESTAMP)),
    (5, 1, 6, 6, 4, 1, DATEADD(DAY, -50, LOCALTIMESTAMP), DATEADD(DAY, -49, LOCALTIMESTAMP)),
    (6, 1, 20, 20, 4, 2, DATEADD(DAY, -10, LOCALTIMESTAMP), DATEADD(DAY, -9, LOCALTIMESTAMP));
-- Thirteen requests waiting for the Delivery Supervisor: more than one page (10 rows) of the list.
INSERT INTO approvals SELECT UserID, 1, UserID, UserID, 4, 0, CreatedAt, NULL FROM users WHERE UserID BETWEEN 7 AND 19;

CREATE TABLE shifts (
    ShiftID              INT PRIMARY KEY,
    UserID               INT NOT NULL,
    CheckinTime          TIMESTAMP NOT NULL,
    CheckinLocation      VARCHAR(100),
    CheckinLocationName  VARCHAR(500),
    CheckoutTime         TIMESTAMP,
    CheckoutLocation     VARCHAR(100),
    CheckoutLocationName VARCHAR(500)
);
-- Everyone is checked out; the Biker 5 worked the last two days.
INSERT INTO shifts VALUES
    (1, 5, DATEADD(HOUR, -9, CAST(DATEADD(DAY, -2, CURRENT_DATE) AS TIMESTAMP) + INTERVAL '18' HOUR), '19.0176,72.8562', 'Dharavi, Mumbai',
        CAST(DATEADD(DAY, -2, CURRENT_DATE) AS TIMESTAMP) + INTERVAL '18' HOUR, '19.0544,72.8402', 'Bandra West, Mumbai'),
    (2, 5, DATEADD(HOUR, -9, CAST(DATEADD(DAY, -1, CURRENT_DATE) AS TIMESTAMP) + INTERVAL '18' HOUR), '19.0176,72.8562', 'Dharavi, Mumbai',
        CAST(DATEADD(DAY, -1, CURRENT_DATE) AS TIMESTAMP) + INTERVAL '18' HOUR, '19.0760,72.8777', 'Kurla, Mumbai'),
    (3, 4, DATEADD(HOUR, -10, CAST(DATEADD(DAY, -1, CURRENT_DATE) AS TIMESTAMP) + INTERVAL '19' HOUR), '19.0596,72.8295', 'Linking Road, Mumbai',
        CAST(DATEADD(DAY, -1, CURRENT_DATE) AS TIMESTAMP) + INTERVAL '19' HOUR, '19.0596,72.8295', 'Linking Road, Mumbai');

CREATE TABLE challan_status (
    Status     INT PRIMARY KEY,
    StatusName VARCHAR(30) NOT NULL
);
INSERT INTO challan_status VALUES (0, 'Not Started'), (1, 'Started'), (2, 'Delivered'), (3, 'Handed-Over'), (-1, 'Un-Delivered');

-- A handover copies the challan to the receiver (ParentChallanID = the handed-over row).
-- ChallanNo is what a challan's printed QR code holds (Base64 of it). HandoverCode: what the
-- holder's handover QR code starts with, while the challan is Started.
CREATE TABLE challans (
    ChallanID                INT PRIMARY KEY,
    ChallanNo                VARCHAR(30) NOT NULL,
    TicketID                 VARCHAR(30),
    LogTime                  TIMESTAMP NOT NULL,
    DueDate                  TIMESTAMP,
    Status                   INT DEFAULT 0 NOT NULL,
    AllocatedToEmpID         INT,
    OrgID                    INT,
    LocationName             VARCHAR(500),
    Location                 VARCHAR(100),
    ContactPerson            VARCHAR(100),
    ContactNumber            VARCHAR(20),
    EngineerName             VARCHAR(100),
    EngineerNumber           VARCHAR(20),
    StartTime                TIMESTAMP,
    StartLocation            VARCHAR(100),
    StartLocationName        VARCHAR(500),
    EndTime                  TIMESTAMP,
    EndLocation              VARCHAR(100),
    EndLocationName          VARCHAR(500),
    HandedOverToEmpID        INT,
    DeliveredTo              VARCHAR(100),
    DeliveredToContactNumber VARCHAR(20),
    DeliveryRemarks          VARCHAR(1000),
    HandoverCode             VARCHAR(64),
    ParentChallanID          INT
);
INSERT INTO challans (ChallanID, ChallanNo, TicketID, LogTime, DueDate, Status, AllocatedToEmpID, OrgID, LocationName, Location,
        ContactPerson, ContactNumber, EngineerName, EngineerNumber, StartTime, StartLocation, StartLocationName,
        EndTime, EndLocation, EndLocationName, HandedOverToEmpID, DeliveredTo, DeliveredToContactNumber, DeliveryRemarks, HandoverCode, ParentChallanID) VALUES
    (1, 'CH-1001', 'TKT-5001', DATEADD(HOUR, -5, LOCALTIMESTAMP), DATEADD(DAY, 2, CURRENT_DATE), 0, 5, 1, 'Kurla West, Mumbai', '19.0726,72.8795',
        'Meena Kapoor', '9810000001', 'Rohit Das', '9820000001', NULL, NULL, NULL,
        NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'HO-7F3A91C2', NULL),
    (2, 'CH-1002', 'TKT-5002', DATEADD(HOUR, -6, LOCALTIMESTAMP), DATEADD(DAY, 1, CURRENT_DATE), 1, 5, 1, 'Bandra Kurla Complex, Mumbai', '19.0660,72.8679',
        'Farhan Ali', '9810000002', 'Rohit Das', '9820000001', DATEADD(HOUR, -2, LOCALTIMESTAMP), '19.0176,72.8562', 'Dharavi, Mumbai',
        NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'HO-1B2C3D4E', NULL),
    (3, 'CH-1003', 'TKT-5003', DATEADD(DAY, -2, LOCALTIMESTAMP), DATEADD(DAY, -1, CURRENT_DATE), 2, 5, 1, 'Sion, Mumbai', '19.0390,72.8619',
        'Lata Iyer', '9810000003', 'Priya Menon', '9820000002', DATEADD(HOUR, -46, LOCALTIMESTAMP), '19.0176,72.8562', 'Dharavi, Mumbai',
        DATEADD(HOUR, -45, LOCALTIMESTAMP), '19.0391,72.8620', 'Sion, Mumbai', NULL, 'Lata Iyer', '9810000003', 'Received at the front desk', 'HO-5E6F7A8B', NULL),
    (4, 'CH-1004', 'TKT-5004', DATEADD(DAY, -1, LOCALTIMESTAMP), DATEADD(DAY, -1, CURRENT_DATE), -1, 5, 1, 'Chembur, Mumbai', '19.0522,72.9005',
        'Gopal Reddy', '9810000004', 'Priya Menon', '9820000002', DATEADD(HOUR, -22, LOCALTIMESTAMP), '19.0176,72.8562', 'Dharavi, Mumbai',
        DATEADD(HOUR, -21, LOCALTIMESTAMP), '19.0523,72.9004', 'Chembur, Mumbai', NULL, NULL, NULL, 'Customer not available', 'HO-9C0D1E2F', NULL),
    (5, 'CH-1005', 'TKT-5005', DATEADD(DAY, -1, LOCALTIMESTAMP), DATEADD(DAY, 1, CURRENT_DATE), 3, 5, 1, 'Andheri East, Mumbai', '19.1136,72.8697',
        'Neha Shah', '9810000005', 'Rohit Das', '9820000001', DATEADD(HOUR, -20, LOCALTIMESTAMP), '19.0176,72.8562', 'Dharavi, Mumbai',
        DATEADD(HOUR, -19, LOCALTIMESTAMP), '19.0760,72.8777', 'Kurla, Mumbai', 6, NULL, NULL, NULL, NULL, NULL),
    (6, 'CH-1005', 'TKT-5005', DATEADD(DAY, -1, LOCALTIMESTAMP), DATEADD(DAY, 1, CURRENT_DATE), 1, 6, 1, 'Andheri East, Mumbai', '19.1136,72.8697',
        'Neha Shah', '9810000005', 'Rohit Das', '9820000001', DATEADD(HOUR, -19, LOCALTIMESTAMP), '19.0760,72.8777', 'Kurla, Mumbai',
        NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'HO-3A4B5C6D', 5),
    (7, 'CH-1007', 'TKT-5007', DATEADD(HOUR, -3, LOCALTIMESTAMP), DATEADD(DAY, 5, CURRENT_DATE), 0, 6, 1, 'Powai, Mumbai', '19.1176,72.9060',
        'Kavita Rao', '9810000007', 'Priya Menon', '9820000002', NULL, NULL, NULL,
        NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'HO-7E8F9A0B', NULL),
    (8, 'CH-1008', 'TKT-5008', DATEADD(HOUR, -1, LOCALTIMESTAMP), DATEADD(DAY, 3, CURRENT_DATE), 0, NULL, 1, 'Worli, Mumbai', '19.0176,72.8175',
        'Asha Pillai', '9810000008', 'Rohit Das', '9820000001', NULL, NULL, NULL,
        NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'HO-2C3D4E5F', NULL),
    (9, 'CH-1009', 'TKT-5009', DATEADD(HOUR, -4, LOCALTIMESTAMP), DATEADD(DAY, -1, CURRENT_DATE), 0, 4, 1, 'Lower Parel, Mumbai', '18.9953,72.8302',
        'Rakesh Jain', '9810000009', 'Priya Menon', '9820000002', NULL, NULL, NULL,
        NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'HO-6A7B8C9D', NULL);

-- Reasons offered when a challan is ended as Un-Delivered; AllowRemarks 1 asks for remarks too.
CREATE TABLE delivery_reasons (
    ReasonID     INT PRIMARY KEY,
    Reason       VARCHAR(100) NOT NULL,
    AllowRemarks INT NOT NULL
);
INSERT INTO delivery_reasons VALUES
    (1, 'Customer not available', 0),
    (2, 'Address not found', 0),
    (3, 'Customer refused delivery', 1),
    (4, 'Other', 1);

-- The OTPs challanotp.php made; the delivered challan takes DeliveredTo and the phone from the last one.
CREATE TABLE challan_otps (
    OtpID       INT PRIMARY KEY,
    ChallanID   INT,
    ChallanNo   VARCHAR(30),
    TicketID    VARCHAR(30),
    PhoneNo     VARCHAR(20),
    DeliveredTo VARCHAR(100),
    DeviceID    VARCHAR(100),
    OTP         VARCHAR(6) NOT NULL,
    CreatedAt   TIMESTAMP NOT NULL
);
INSERT INTO challan_otps VALUES (1, 3, 'CH-1003', 'TKT-5003', '9810000003', 'Lata Iyer', NULL, '4821', DATEADD(HOUR, -45, LOCALTIMESTAMP));

-- Reminders handed out when a shift opens: at a time of day (AtTime, tomorrow once it has
-- passed) or OffsetMins after check-in. Repeat 1 with Freq* (-1 = unused) repeats it.
-- IgnoreShiftStatus 1 also rings with the shift closed, so it is handed out at checkout as well.
-- UserType NULL = for everyone.
CREATE TABLE reminders (
    ActivityID        INT PRIMARY KEY,
    Name              VARCHAR(100) NOT NULL,
    Description       VARCHAR(500) NOT NULL,
    Category          VARCHAR(30),
    ActionClass       VARCHAR(30),
    UserType          INT,
    AtTime            TIME,
    OffsetMins        INT,
    Repeat            INT NOT NULL,
    FreqMins          INT NOT NULL,
    FreqHours         INT NOT NULL,
    FreqDays          INT NOT NULL,
    FreqMonths        INT NOT NULL,
    IgnoreShiftStatus INT NOT NULL
);
INSERT INTO reminders VALUES
    (101, 'Location update', 'Open the app and update the status of your <b>started challans</b>.', 'Challan', '1', 5, NULL, 120, 1, -1, 2, -1, -1, 0),
    (102, 'Checkout', 'Your shift ends soon. Remember to <b>check out</b> before you leave.', 'Shift', '1', NULL, TIME '19:00:00', NULL, 0, -1, -1, -1, -1, 0),
    (103, 'Check in', 'Good morning! Remember to <b>check in</b> when your shift starts.', 'Shift', '1', NULL, TIME '09:30:00', NULL, 1, -1, -1, 1, -1, 1);

CREATE TABLE reports (
    ReportID    INT PRIMARY KEY,
    ReportName  VARCHAR(50) NOT NULL,     -- DynamicReport or ChallanSearchReport
    Description VARCHAR(100) NOT NULL,    -- the title the app shows
    SourceQuery VARCHAR(1000),            -- a procedure call; the app fills in <USERID> and <FILTERS>
    SortOrder   INT NOT NULL
);
INSERT INTO reports VALUES
    (1, 'DynamicReport', 'Challan Report', 'CIPL_Proc_Report_Challans @UserID=''<USERID>'',@Filters=''<FILTERS>''', 1),
    (2, 'DynamicReport', 'Attendance Report', 'CIPL_Proc_Report_Attendance @UserID=''<USERID>'',@Filters=''<FILTERS>''', 2),
    (3, 'DynamicReport', 'Pending Challans', 'CIPL_Proc_Report_PendingChallans @UserID=''<USERID>'',@Filters=''<FILTERS>''', 3),
    (4, 'ChallanSearchReport', 'Search Challans', NULL, 4);

CREATE TABLE report_rights (
    ReportID INT NOT NULL,
    UserType INT NOT NULL,
    Visible  INT NOT NULL,
    PRIMARY KEY (ReportID, UserType)
);
INSERT INTO report_rights SELECT r.ReportID, t.UserType, 1 FROM reports r CROSS JOIN user_types t WHERE t.UserType < 5;
INSERT INTO report_rights VALUES (1, 5, 1), (2, 5, 1), (3, 5, 0), (4, 5, 1);

-- Notifications waiting for pushnotifyv3.php to send them.
CREATE TABLE notifications (
    NotificationID INT PRIMARY KEY,
    ToUserID       INT,
    Title          VARCHAR(200),
    Message        VARCHAR(1000),
    CreatedAt      TIMESTAMP NOT NULL,
    SentAt         TIMESTAMP
);

CREATE TABLE error_logs (
    LogID        INT PRIMARY KEY,
    UserID       VARCHAR(20),
    DeviceID     VARCHAR(100),
    SqlErrorCode VARCHAR(20),
    Query        VARCHAR,
    ErrorMsg     VARCHAR,
    ErrorCode    VARCHAR(20),
    LoggedAt     TIMESTAMP NOT NULL
);

-- Every HTTP call the server answered (Query: the call text of hexapi.php, else the query string).
CREATE TABLE server_calls (
    CallID   INT AUTO_INCREMENT PRIMARY KEY,
    Path     VARCHAR(200) NOT NULL,
    Query    VARCHAR,
    CalledAt TIMESTAMP NOT NULL
);

-- Each user with everyone below them (themselves included), at any depth.
CREATE VIEW user_tree (RootID, EmpID) AS
    WITH RECURSIVE t (RootID, EmpID) AS (
        SELECT UserID, UserID FROM users
        UNION ALL
        SELECT t.RootID, u.UserID FROM t JOIN users u ON u.ManagerID = t.EmpID)
    SELECT RootID, EmpID FROM t;

-- A user with the names and lists the screens show, and their latest shift
-- (ShiftStatus 1 = checked in and not yet out).
CREATE VIEW user_info AS
    SELECT u.UserID, u.FirstName, u.LastName, u.FirstName || ' ' || COALESCE(u.LastName, '') AS FullName,
           u.UserType, u.PhoneNo, u.EmailID, u.Address, u.BikeNo, u.IDType, it.IDName AS IDTypeName, u.IDNo,
           u.IDFront, u.IDBack, u.ManagerID, u.QRCode, u.RegistryStage, u.PhotoVersion,
           (SELECT LISTAGG(o.OrgCode, ',') WITHIN GROUP (ORDER BY o.OrgCode)
              FROM user_orgs uo JOIN orgs o ON o.OrgID = uo.OrgID WHERE uo.UserID = u.UserID) AS OrgCodes,
           (SELECT LISTAGG(CAST(uo.OrgID AS VARCHAR), ',') WITHIN GROUP (ORDER BY uo.OrgID)
              FROM user_orgs uo WHERE uo.UserID = u.UserID) AS OrgIds,
           CASE WHEN s.ShiftID IS NOT NULL AND s.CheckoutTime IS NULL THEN 1 ELSE 0 END AS ShiftStatus,
           s.CheckinTime, s.CheckoutTime
      FROM users u
      LEFT JOIN id_types it ON it.IDType = u.IDType
      LEFT JOIN shifts s ON s.ShiftID = (SELECT MAX(x.ShiftID) FROM shifts x WHERE x.UserID = u.UserID);

-- The default values of the report filters, as the app's filter screen reads them.
CREATE VIEW report_defaults AS
    SELECT FORMATDATETIME(DATEADD(DAY, -30, CURRENT_DATE), 'yyyy-MM-dd') || ' 00:00:00,'
               || FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd') || ' 23:59:59' AS Last30Days,
           FORMATDATETIME(CURRENT_DATE, 'yyyy-MM') || '-01 00:00:00' AS ThisMonth,
           FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd') || ' 00:00:00' AS Today;

-- The reminders with their next time: today at AtTime (tomorrow once that has passed), or OffsetMins from now.
CREATE VIEW shift_reminders AS
    SELECT r.*,
           CASE WHEN r.AtTime IS NULL THEN DATEADD(MINUTE, r.OffsetMins, LOCALTIMESTAMP)
                WHEN CAST(CURRENT_DATE AS TIMESTAMP) + (r.AtTime - TIME '00:00:00') > LOCALTIMESTAMP
                     THEN CAST(CURRENT_DATE AS TIMESTAMP) + (r.AtTime - TIME '00:00:00')
                ELSE DATEADD(DAY, 1, CAST(CURRENT_DATE AS TIMESTAMP) + (r.AtTime - TIME '00:00:00')) END AS ReminderTime
      FROM reminders r;

-- A challan as the lists show it. The list tile shows StartTime for a Started challan and EndTime
-- otherwise, so a time not reached yet falls back to the one before it.
CREATE VIEW challan_list AS
    SELECT c.Status, c.ChallanNo, a.FullName AS EmpName, COALESCE(c.StartTime, c.LogTime) AS StartTime,
           COALESCE(c.EndTime, c.StartTime, c.LogTime) AS EndTime, c.ChallanID, c.AllocatedToEmpID, c.LogTime,
           c.TicketID, c.LocationName, c.ContactPerson
      FROM challans c JOIN user_info a ON a.UserID = c.AllocatedToEmpID;
