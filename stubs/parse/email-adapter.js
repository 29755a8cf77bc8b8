// Stand-in email adapter for parse-server: no mail can leave this machine, so each mail (such as a
// password reset) is written as a JSON file into the outbox folder.
'use strict';
const fs = require('fs');
const path = require('path');

module.exports = function (options) {
  const outbox = options.outbox;
  return {
    sendMail(mail) {
      fs.mkdirSync(outbox, { recursive: true });
      const file = path.join(outbox, Date.now() + '-' + String(mail.to).replace(/[^\w.@-]/g, '_') + '.json');
      fs.writeFileSync(file, JSON.stringify({ to: mail.to, subject: mail.subject, text: mail.text }, null, 1));
      return Promise.resolve();
    },
  };
};
