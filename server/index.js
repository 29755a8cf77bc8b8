// parse-server for the app, on the local PostgreSQL that services.sh starts.
// App id and client key are the app's parse_app_id and parse_client_id strings.
'use strict';
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = 'http://127.0.0.1:' + port + '/parse';
const state = process.env.SERVICES_STATE || path.join(__dirname, '..', '.services');
const stubs = path.join(__dirname, '..', 'stubs', 'parse');

ParseServer.startApp({
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
  appId: 'skincheck-app',
  clientKey: 'skincheck-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'skincheck-master',
  serverURL: serverURL,
  publicServerURL: serverURL,
  appName: 'SkinCheck',
  port: port,
  mountPath: '/parse',
  allowClientClassCreation: true,
  // The server's own SDK calls (such as fetching the user when Facebook is linked) go over HTTP.
  directAccess: false,
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  enableSanitizedErrorResponse: false,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
  filesAdapter: new FSFilesAdapter(),
  // A reset for an email that no account has fails, so the app shows its failure text.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  emailAdapter: { module: path.join(stubs, 'email-adapter.js'), options: { outbox: path.join(state, 'outbox') } },
  auth: { facebook: { module: path.join(stubs, 'facebook-auth.js') } },
});
