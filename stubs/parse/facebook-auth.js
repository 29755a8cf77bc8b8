// Stand-in Facebook auth adapter for parse-server (a sign-in service that can't be had here):
// accepts the authData that the app's ParseFacebookUtils stand-in sends, an id with its token.
'use strict';

module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token === 'token-' + authData.id) {
      return Promise.resolve();
    }
    return Promise.reject(new Error('Facebook auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
