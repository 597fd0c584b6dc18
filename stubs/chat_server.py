#!/usr/bin/env python3
"""Stand-in for the chat sign-in server (https://chat.portal.example), which cannot be had here.

POST /activate with a JSON body whose "code" is a non-empty string answers 200 with a fresh random
session cookie `__Host-dp-chat=<48 lowercase hex>; Path=/; Secure; HttpOnly`; anything else answers
an error status and no cookie. Plain HTTP on this machine's loopback:
    python3 stubs/chat_server.py [port]    (0 takes a free port; the port in use is printed first)
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Activate(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            code = body.get("code") if isinstance(body, dict) else None
        except ValueError:
            code = None
        if self.path != "/activate":
            self.send_error(404)
        elif not isinstance(code, str) or not code:
            self.send_error(400)
        else:
            self.send_response(200)
            self.send_header("Set-Cookie", f"__Host-dp-chat={secrets.token_hex(24)}; Path=/; Secure; HttpOnly")
            self.send_header("Content-Length", "0")
            self.end_headers()


server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Activate)
print(server.server_port, flush=True)
server.serve_forever()
