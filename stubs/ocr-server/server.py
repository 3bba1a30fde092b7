#!/usr/bin/env python3
"""Stand-in for Cloud Vision's images:annotate text detection, which can't be reached here.

Answers POST requests in that API's response shape, reading the text of each request's picture
with Debian's tesseract (package tesseract-ocr). A picture with no text gets the API's empty answer.
Usage: python3 stubs/ocr-server/server.py [PORT]   (listens on 127.0.0.1, port 8080 by default)
"""
import base64
import json
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def annotate(request):
    picture = base64.b64decode(request['image']['content'])
    text = subprocess.run(['tesseract', 'stdin', 'stdout'], input=picture, capture_output=True).stdout
    text = text.decode('utf-8').strip()
    return {'textAnnotations': [{'locale': 'en', 'description': text}]} if text else {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            # The app's Base64 wraps its lines, so control characters are let into strings
            body = json.loads(self.rfile.read(int(self.headers['Content-Length'])), strict=False)
            status, answer = 200, {'responses': [annotate(r) for r in body['requests']]}
        except (KeyError, ValueError) as e:
            status, answer = 400, {'error': {'code': 400, 'message': str(e)}}
        data = json.dumps(answer).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
